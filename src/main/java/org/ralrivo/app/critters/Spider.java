/*
 * Plays the spider critter, which has a single walking frame table that drives every animation
 * except stop, which holds the first walk frame.
 */
package org.ralrivo.app.critters;

import android.widget.ImageView;

import org.ralrivo.app.R;

public class Spider extends Critter {

  private static final int[] WALK_IDS = new int[] {
      R.drawable.spider_walk_0001,
      R.drawable.spider_walk_0002,
      R.drawable.spider_walk_0003,
      R.drawable.spider_walk_0004,
      R.drawable.spider_walk_0005,
      R.drawable.spider_walk_0006,
      R.drawable.spider_walk_0007,
      R.drawable.spider_walk_0008,
      R.drawable.spider_walk_0009,
      R.drawable.spider_walk_0010,
      R.drawable.spider_walk_0011,
      R.drawable.spider_walk_0012,
      R.drawable.spider_walk_0013,
      R.drawable.spider_walk_0014,
      R.drawable.spider_walk_0015,
      R.drawable.spider_walk_0016,
      R.drawable.spider_walk_0017,
      R.drawable.spider_walk_0018,
      R.drawable.spider_walk_0019,
      R.drawable.spider_walk_0020,
      R.drawable.spider_walk_0021,
      R.drawable.spider_walk_0022,
      R.drawable.spider_walk_0023,
      R.drawable.spider_walk_0024,
  };

  private static final int[] STOP_IDS = new int[] {
    R.drawable.spider_walk_0001
  };

  public Spider(ImageView view, double scale) {
    super(view, scale);
    // Passes a half-turn offset (π) to the base class's rotation setting for each Spider.
    super.setRotationFudge(Math.PI);
  }

  @Override public void setAnimation(String name, double speed) {
    if (!changeAnimation(name, speed)) { return; }  // already set
    // Every name other than stop, fly included, uses the walk frames; speed 2 gives 15, and speeds
    // at or below 1 give 30.
    if (name.equals("stop")) {
      setViewAnimation(STOP_IDS, 1, 0);
    } else {
      setViewAnimation(WALK_IDS, 30.0 / Math.max(speed, 1.0), 0);
    }
  }
}
