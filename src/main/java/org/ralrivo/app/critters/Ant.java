/*
 * Ant critter: the name "stop" shows one still frame, and any other name plays the 24-frame walk
 * cycle, whose length shrinks as speed rises.
 */
package org.ralrivo.app.critters;

import android.widget.ImageView;

import org.ralrivo.app.R;

public class Ant extends Critter {

    public Ant(ImageView view, double scale) {
        super(view, scale);
    }

    @Override
    public void setAnimation(String newAnimationName, double speed) {
        // False when the name is unchanged and the speed differs by no more than a quarter, so the
        // frames are not rebuilt on every small update.
        boolean change = changeAnimation(newAnimationName, speed);
        if (change) {
            if (newAnimationName.equals("stop")) {
                // A single frame shown for one second, which with repeat count 0 keeps looping.
                setViewAnimation(STOP_IDS, 1, 0);
            } else {
                // At speed 10 the cycle takes 4 s, or 166 ms per frame. Any speed below 1 counts
                // as 1, so a cycle never exceeds 40 s and speed 0 cannot divide by zero.
                setViewAnimation(WALK_IDS, 40 / Math.max(speed, 1), 0);
            }
        }
    }

    private static final int[] WALK_IDS = new int[] {
        R.drawable.ant_walk_0001,
        R.drawable.ant_walk_0002,
        R.drawable.ant_walk_0003,
        R.drawable.ant_walk_0004,
        R.drawable.ant_walk_0005,
        R.drawable.ant_walk_0006,
        R.drawable.ant_walk_0007,
        R.drawable.ant_walk_0008,
        R.drawable.ant_walk_0009,
        R.drawable.ant_walk_0010,
        R.drawable.ant_walk_0011,
        R.drawable.ant_walk_0012,
        R.drawable.ant_walk_0013,
        R.drawable.ant_walk_0014,
        R.drawable.ant_walk_0015,
        R.drawable.ant_walk_0016,
        R.drawable.ant_walk_0017,
        R.drawable.ant_walk_0018,
        R.drawable.ant_walk_0019,
        R.drawable.ant_walk_0020,
        R.drawable.ant_walk_0021,
        R.drawable.ant_walk_0022,
        R.drawable.ant_walk_0023,
        R.drawable.ant_walk_0024
    };

    /**
     * The still pose reuses the first walk frame.
     */
    private static final int[] STOP_IDS = new int[] {
        R.drawable.ant_walk_0001
    };
};
