/*
 * Bee critter that picks a frame set from the animation name: walking, flying, landing, taking off
 * or standing still. Landing plays the take-off frames backwards and then walks. Taking off plays
 * the take-off frames and then flies. Each cycle length is a base number of seconds divided by the
 * speed, with the speed held at 1 or more.
 */
package org.ralrivo.app.critters;

import android.widget.ImageView;

import org.ralrivo.app.R;

public class Bee extends Critter {

    public Bee(ImageView view, double scale) {
        super(view, scale);
    }

    @Override
    public void setAnimation(String newAnimationName, double speed) {
        boolean change = changeAnimation(newAnimationName, speed);
        // Frames are rebuilt only when changeAnimation reports a new name or a speed change of
        // more than a quarter.
        if (change) {
            switch (newAnimationName) {
                // Being listed first does not matter: default still matches only names with no
                // case below, such as "walk".
                default:
                    // Lower speed means slower animation
                    setViewAnimation(WALK_IDS, 40 / Math.max(speed, 1), 0);
                    break;
                case "fly":
                // Fleeing uses the flying frames.
                case "flee":
                    // At speed 15 one flying cycle takes 2 s over 20 frames, 100 ms each.
                    setViewAnimation(FLY_IDS, 30 / Math.max(speed, 1), 0);
                    break;
                case "land":
                    // 15 frames plus 23 frames make 38. At speed 5 that is 3 s in all, about 78 ms
                    // per frame.
                    setViewAnimation(LAND_PLUS_WALK_IDS, 15 / Math.max(speed, 1), 0);
                    break;
                case "takeoff":
                    // 15 take-off frames plus 20 flying frames make 35. This set loops too, so the
                    // take-off part repeats on every cycle.
                    setViewAnimation(TAKE_OFF_PLUS_FLY_IDS, 15 / Math.max(speed, 1), 0);
                    break;
                case "stop":
                    setViewAnimation(STOP_IDS, 1, 0);
                    break;
            }

        }
    }

    private static final int[] TAKE_OFF_IDS = new int[] {
        R.drawable.bee_takeoff_0025,
        R.drawable.bee_takeoff_0026,
        R.drawable.bee_takeoff_0027,
        R.drawable.bee_takeoff_0028,
        R.drawable.bee_takeoff_0029,
        R.drawable.bee_takeoff_0030,
        R.drawable.bee_takeoff_0031,
        R.drawable.bee_takeoff_0032,
        R.drawable.bee_takeoff_0033,
        R.drawable.bee_takeoff_0034,
        R.drawable.bee_takeoff_0035,
        R.drawable.bee_takeoff_0036,
        R.drawable.bee_takeoff_0037,
        R.drawable.bee_takeoff_0038,
        R.drawable.bee_takeoff_0039
    };

    private static final int[] FLY_IDS = new int[] {
        R.drawable.bee_fly_0040,
        R.drawable.bee_fly_0041,
        R.drawable.bee_fly_0042,
        R.drawable.bee_fly_0043,
        R.drawable.bee_fly_0044,
        R.drawable.bee_fly_0045,
        R.drawable.bee_fly_0046,
        R.drawable.bee_fly_0047,
        R.drawable.bee_fly_0048,
        R.drawable.bee_fly_0049,
        R.drawable.bee_fly_0050,
        R.drawable.bee_fly_0051,
        R.drawable.bee_fly_0052,
        R.drawable.bee_fly_0053,
        R.drawable.bee_fly_0054,
        R.drawable.bee_fly_0055,
        R.drawable.bee_fly_0056,
        R.drawable.bee_fly_0057,
        R.drawable.bee_fly_0058,
        R.drawable.bee_fly_0059
    };

    private static final int[] WALK_IDS = new int[] {
        R.drawable.bee_walk_0002,
        R.drawable.bee_walk_0003,
        R.drawable.bee_walk_0004,
        R.drawable.bee_walk_0005,
        R.drawable.bee_walk_0006,
        R.drawable.bee_walk_0007,
        R.drawable.bee_walk_0008,
        R.drawable.bee_walk_0009,
        R.drawable.bee_walk_0010,
        R.drawable.bee_walk_0011,
        R.drawable.bee_walk_0012,
        R.drawable.bee_walk_0013,
        R.drawable.bee_walk_0014,
        R.drawable.bee_walk_0015,
        R.drawable.bee_walk_0016,
        R.drawable.bee_walk_0017,
        R.drawable.bee_walk_0018,
        R.drawable.bee_walk_0019,
        R.drawable.bee_walk_0020,
        R.drawable.bee_walk_0021,
        R.drawable.bee_walk_0022,
        R.drawable.bee_walk_0023,
        R.drawable.bee_walk_0024
    };

    /**
     * The still pose is the first walk frame.
     */
    private static final int[] STOP_IDS = new int[] {
        R.drawable.bee_walk_0002
    };

    /**
     * Static fields are set up in source order, so the arrays this one builds on must be declared
     * above it.
     */
    private static final int[] LAND_PLUS_WALK_IDS = concatenateArrays(
            reverseArray(TAKE_OFF_IDS),
            WALK_IDS
    );

    /**
     * Same source-order rule as LAND_PLUS_WALK_IDS.
     */
    private static final int[] TAKE_OFF_PLUS_FLY_IDS = concatenateArrays(
            TAKE_OFF_IDS,
            FLY_IDS
    );

}
