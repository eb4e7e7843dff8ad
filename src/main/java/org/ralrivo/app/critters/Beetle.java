/*
 * Beetle critter that maps animation names to wing and walk frame sets, in the same way as Bee but
 * with its own frames and timings. Names with no case of their own walk. "fly" and "flee" share
 * the flying frames. "land" plays the wing-opening frames backwards into the walk. "takeoff" plays
 * them forwards into flight. "stop" shows the first walk frame. Cycle lengths are a base number of
 * seconds divided by the speed, with any speed below 1 counted as 1.
 */
package org.ralrivo.app.critters;

import android.widget.ImageView;

import org.ralrivo.app.R;

public class Beetle extends Critter {

    public Beetle(ImageView view, double scale) {
        super(view, scale);
    }

    @Override
    public void setAnimation(String newAnimationName, double speed) {
        // Skips the rebuild unless the name changes or the speed moves by more than a quarter of
        // the speed the frames were last built for.
        boolean change = changeAnimation(newAnimationName, speed);
        if (change) {
            switch (newAnimationName) {
                default:
                    // Lower speed means slower animation
                    setViewAnimation(WALK_IDS, 70 / Math.max(speed, 1), 0);
                    break;
                case "fly":
                case "flee":
                    // 19 frames. At speed 10 the cycle is 3 s, about 157 ms per frame.
                    setViewAnimation(FLY_IDS, 30 / Math.max(speed, 1), 0);
                    break;
                case "land":
                    // 24 reversed take-off frames plus 24 walk frames make 48. At speed 1 that is
                    // 15 s, 312 ms per frame.
                    setViewAnimation(LAND_PLUS_WALK_IDS, 15 / Math.max(speed, 1), 0);
                    break;
                case "takeoff":
                    // 24 take-off frames plus 19 flying frames make 43. The whole set loops,
                    // take-off included.
                    setViewAnimation(TAKE_OFF_PLUS_FLY_IDS, 15 / Math.max(speed, 1), 0);
                    break;
                case "stop":
                    // One frame held for one second.
                    setViewAnimation(STOP_IDS, 1, 0);
                    break;
            }

        }
    }

    /**
     * Wing frames that run from folded to spread. They are played forwards for take-off and
     * backwards for landing.
     */
    private static final int[] TAKE_OFF_IDS = new int[] {
        R.drawable.beetle_animation_wings_0018,
        R.drawable.beetle_animation_wings_0019,
        R.drawable.beetle_animation_wings_0020,
        R.drawable.beetle_animation_wings_0021,
        R.drawable.beetle_animation_wings_0022,
        R.drawable.beetle_animation_wings_0023,
        R.drawable.beetle_animation_wings_0024,
        R.drawable.beetle_animation_wings_0025,
        R.drawable.beetle_animation_wings_0026,
        R.drawable.beetle_animation_wings_0027,
        R.drawable.beetle_animation_wings_0028,
        R.drawable.beetle_animation_wings_0029,
        R.drawable.beetle_animation_wings_0030,
        R.drawable.beetle_animation_wings_0031,
        R.drawable.beetle_animation_wings_0032,
        R.drawable.beetle_animation_wings_0033,
        R.drawable.beetle_animation_wings_0034,
        R.drawable.beetle_animation_wings_0035,
        R.drawable.beetle_animation_wings_0036,
        R.drawable.beetle_animation_wings_0037,
        R.drawable.beetle_animation_wings_0038,
        R.drawable.beetle_animation_wings_0039,
        R.drawable.beetle_animation_wings_0040,
        R.drawable.beetle_animation_wings_0041
    };

    private static final int[] FLY_IDS = new int[] {
        R.drawable.beetle_animation_wings_0042,
        R.drawable.beetle_animation_wings_0043,
        R.drawable.beetle_animation_wings_0044,
        R.drawable.beetle_animation_wings_0045,
        R.drawable.beetle_animation_wings_0046,
        R.drawable.beetle_animation_wings_0047,
        R.drawable.beetle_animation_wings_0048,
        R.drawable.beetle_animation_wings_0049,
        R.drawable.beetle_animation_wings_0050,
        R.drawable.beetle_animation_wings_0051,
        R.drawable.beetle_animation_wings_0052,
        R.drawable.beetle_animation_wings_0053,
        R.drawable.beetle_animation_wings_0054,
        R.drawable.beetle_animation_wings_0055,
        R.drawable.beetle_animation_wings_0056,
        R.drawable.beetle_animation_wings_0057,
        R.drawable.beetle_animation_wings_0058,
        R.drawable.beetle_animation_wings_0059,
        R.drawable.beetle_animation_wings_0060
    };

    private static final int[] WALK_IDS = new int[] {
        R.drawable.beetle_animation_walk_0001,
        R.drawable.beetle_animation_walk_0002,
        R.drawable.beetle_animation_walk_0003,
        R.drawable.beetle_animation_walk_0004,
        R.drawable.beetle_animation_walk_0005,
        R.drawable.beetle_animation_walk_0006,
        R.drawable.beetle_animation_walk_0007,
        R.drawable.beetle_animation_walk_0008,
        R.drawable.beetle_animation_walk_0009,
        R.drawable.beetle_animation_walk_0010,
        R.drawable.beetle_animation_walk_0011,
        R.drawable.beetle_animation_walk_0012,
        R.drawable.beetle_animation_walk_0013,
        R.drawable.beetle_animation_walk_0014,
        R.drawable.beetle_animation_walk_0015,
        R.drawable.beetle_animation_walk_0016,
        R.drawable.beetle_animation_walk_0017,
        R.drawable.beetle_animation_walk_0018,
        R.drawable.beetle_animation_walk_0019,
        R.drawable.beetle_animation_walk_0020,
        R.drawable.beetle_animation_walk_0021,
        R.drawable.beetle_animation_walk_0022,
        R.drawable.beetle_animation_walk_0023,
        R.drawable.beetle_animation_walk_0024
    };

    /**
     * The arrays used here must already be set up, so they have to be declared above it in the
     * source.
     */
    private static final int[] LAND_PLUS_WALK_IDS = concatenateArrays(
            reverseArray(TAKE_OFF_IDS),
            WALK_IDS
    );

    /**
     * Same source-order rule: TAKE_OFF_IDS and FLY_IDS are declared above it.
     */
    private static final int[] TAKE_OFF_PLUS_FLY_IDS = concatenateArrays(
            TAKE_OFF_IDS,
            FLY_IDS
    );

    /**
     * Declared after the combined arrays, which is fine because they do not use it.
     */
    private static final int[] STOP_IDS = new int[] {
            R.drawable.beetle_animation_walk_0001
    };

}
