/*
 * Plays the ladybug critter, mapping each animation name chosen by the script to a table of
 * drawable frames. Landing and take-off get combined tables, so that each transition runs straight
 * on into the walk or flight that follows it. Every moving animation derives its second
 * setViewAnimation argument from the speed using the same floored-divisor rule.
 */
package org.ralrivo.app.critters;

import android.widget.ImageView;

import org.ralrivo.app.R;

public class Ladybug extends Critter {

  /**
   * Holds the 17 flying frames, then the first landing frame, which is why LAND_IDS begins at
   * land_01 and the two tables together cover each landing frame once.
   */
  private static final int[] FLY_IDS = new int[] {
      R.drawable.ladybug_fly_00,
      R.drawable.ladybug_fly_01,
      R.drawable.ladybug_fly_02,
      R.drawable.ladybug_fly_03,
      R.drawable.ladybug_fly_04,
      R.drawable.ladybug_fly_05,
      R.drawable.ladybug_fly_06,
      R.drawable.ladybug_fly_07,
      R.drawable.ladybug_fly_08,
      R.drawable.ladybug_fly_09,
      R.drawable.ladybug_fly_10,
      R.drawable.ladybug_fly_11,
      R.drawable.ladybug_fly_12,
      R.drawable.ladybug_fly_13,
      R.drawable.ladybug_fly_14,
      R.drawable.ladybug_fly_15,
      R.drawable.ladybug_fly_16,
      R.drawable.ladybug_land_00,
  };

  /**
   * Holds the 56 landing frames, land_01 through land_56.
   */
  private static final int[] LAND_IDS = new int[] {
      R.drawable.ladybug_land_01,
      R.drawable.ladybug_land_02,
      R.drawable.ladybug_land_03,
      R.drawable.ladybug_land_04,
      R.drawable.ladybug_land_05,
      R.drawable.ladybug_land_06,
      R.drawable.ladybug_land_07,
      R.drawable.ladybug_land_08,
      R.drawable.ladybug_land_09,
      R.drawable.ladybug_land_10,
      R.drawable.ladybug_land_11,
      R.drawable.ladybug_land_12,
      R.drawable.ladybug_land_13,
      R.drawable.ladybug_land_14,
      R.drawable.ladybug_land_15,
      R.drawable.ladybug_land_16,
      R.drawable.ladybug_land_17,
      R.drawable.ladybug_land_18,
      R.drawable.ladybug_land_19,
      R.drawable.ladybug_land_20,
      R.drawable.ladybug_land_21,
      R.drawable.ladybug_land_22,
      R.drawable.ladybug_land_23,
      R.drawable.ladybug_land_24,
      R.drawable.ladybug_land_25,
      R.drawable.ladybug_land_26,
      R.drawable.ladybug_land_27,
      R.drawable.ladybug_land_28,
      R.drawable.ladybug_land_29,
      R.drawable.ladybug_land_30,
      R.drawable.ladybug_land_31,
      R.drawable.ladybug_land_32,
      R.drawable.ladybug_land_33,
      R.drawable.ladybug_land_34,
      R.drawable.ladybug_land_35,
      R.drawable.ladybug_land_36,
      R.drawable.ladybug_land_37,
      R.drawable.ladybug_land_38,
      R.drawable.ladybug_land_39,
      R.drawable.ladybug_land_40,
      R.drawable.ladybug_land_41,
      R.drawable.ladybug_land_42,
      R.drawable.ladybug_land_43,
      R.drawable.ladybug_land_44,
      R.drawable.ladybug_land_45,
      R.drawable.ladybug_land_46,
      R.drawable.ladybug_land_47,
      R.drawable.ladybug_land_48,
      R.drawable.ladybug_land_49,
      R.drawable.ladybug_land_50,
      R.drawable.ladybug_land_51,
      R.drawable.ladybug_land_52,
      R.drawable.ladybug_land_53,
      R.drawable.ladybug_land_54,
      R.drawable.ladybug_land_55,
      R.drawable.ladybug_land_56,
  };

  /**
   * Holds the 27 take-off frames, numbered 00 to 26.
   */
  private static final int[] TAKE_OFF_IDS = new int[] {
      R.drawable.ladybug_takeoff_00,
      R.drawable.ladybug_takeoff_01,
      R.drawable.ladybug_takeoff_02,
      R.drawable.ladybug_takeoff_03,
      R.drawable.ladybug_takeoff_04,
      R.drawable.ladybug_takeoff_05,
      R.drawable.ladybug_takeoff_06,
      R.drawable.ladybug_takeoff_07,
      R.drawable.ladybug_takeoff_08,
      R.drawable.ladybug_takeoff_09,
      R.drawable.ladybug_takeoff_10,
      R.drawable.ladybug_takeoff_11,
      R.drawable.ladybug_takeoff_12,
      R.drawable.ladybug_takeoff_13,
      R.drawable.ladybug_takeoff_14,
      R.drawable.ladybug_takeoff_15,
      R.drawable.ladybug_takeoff_16,
      R.drawable.ladybug_takeoff_17,
      R.drawable.ladybug_takeoff_18,
      R.drawable.ladybug_takeoff_19,
      R.drawable.ladybug_takeoff_20,
      R.drawable.ladybug_takeoff_21,
      R.drawable.ladybug_takeoff_22,
      R.drawable.ladybug_takeoff_23,
      R.drawable.ladybug_takeoff_24,
      R.drawable.ladybug_takeoff_25,
      R.drawable.ladybug_takeoff_26,
  };

  /**
   * Holds the 23 walking frames; the first one is also used as the stop frame.
   */
  private static final int[] WALK_IDS = new int[] {
      R.drawable.ladybug_walk_00,
      R.drawable.ladybug_walk_01,
      R.drawable.ladybug_walk_02,
      R.drawable.ladybug_walk_03,
      R.drawable.ladybug_walk_04,
      R.drawable.ladybug_walk_05,
      R.drawable.ladybug_walk_06,
      R.drawable.ladybug_walk_07,
      R.drawable.ladybug_walk_08,
      R.drawable.ladybug_walk_09,
      R.drawable.ladybug_walk_10,
      R.drawable.ladybug_walk_11,
      R.drawable.ladybug_walk_12,
      R.drawable.ladybug_walk_13,
      R.drawable.ladybug_walk_14,
      R.drawable.ladybug_walk_15,
      R.drawable.ladybug_walk_16,
      R.drawable.ladybug_walk_17,
      R.drawable.ladybug_walk_18,
      R.drawable.ladybug_walk_19,
      R.drawable.ladybug_walk_20,
      R.drawable.ladybug_walk_21,
      R.drawable.ladybug_walk_22,
  };

  /**
   * Standing still shows only the first walking frame.
   */
  private static final int[] STOP_IDS = new int[] {
      R.drawable.ladybug_walk_00
  };

  /**
   * Joins landing with walking into one table, so a landing needs no separate animation switch to
   * start walking.
   */
  private static final int[] LAND_PLUS_WALK_IDS = concatenateArrays(LAND_IDS, WALK_IDS);
  /**
   * Joins take-off with flying, so the combined table ends on the flight frames, including
   * land_00.
   */
  private static final int[] TAKE_OFF_PLUS_FLY_IDS = concatenateArrays(TAKE_OFF_IDS, FLY_IDS);

  public Ladybug(ImageView view, double scale) {
    super(view, scale);
  }

  @Override public void setAnimation(String name, double speed) {
    if (!changeAnimation(name, speed)) { return; }  // already set
    // Both flee and fly use the flight frames, and any name not listed falls back to walking.
    switch (name) {
      case "stop":
        // Stop ignores speed and always passes a fixed 1.
        setViewAnimation(STOP_IDS, 1, 0);
        break;
      case "flee":
      case "fly":
        // Speed is floored at 1, so the divisor is never below 1: speed 3 gives 10, while speed
        // 0.5 or 0 gives 30.
        setViewAnimation(FLY_IDS, 30.0 / Math.max(speed, 1.0), 0);
        break;
      case "land":
        // The transition tables use 15 instead of 30, half the value at the same speed; e.g. speed
        // 1 gives 15 and speed 5 gives 3.
        setViewAnimation(LAND_PLUS_WALK_IDS, 15.0 / Math.max(speed, 1.0), 0);
        break;
      case "takeoff":
        setViewAnimation(TAKE_OFF_PLUS_FLY_IDS, 15.0 / Math.max(speed, 1.0), 0);
        break;
      case "walk":
      default:
        setViewAnimation(WALK_IDS, 30.0 / Math.max(speed, 1.0), 0);
        break;
    }
  }
}
