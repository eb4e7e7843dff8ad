/*
 * Hosts a Rhino JavaScript script that decides how a single on-screen critter behaves, and carries
 * out its decisions in Java. The constructor loads shared/critters.js, exposes this object to it
 * as the global app and runs init(app). The script then drives the critter through spawn, step and
 * kill, while the Java side forwards resolution changes, spawn requests and taps into script
 * functions. Each finished step loops back into the script through stepCompleted, sometimes after
 * a delay. Delays are posted through ThreadUtils onto the UI thread, and the flags below decide
 * whether a delayed callback still acts when it fires.
 */
package org.ralrivo.app.critters;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.util.Random;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.ralrivo.app.animations.CritterAnimation;
import org.ralrivo.app.audio.AudioManager;
import org.ralrivo.app.util.FileUtils;
import org.ralrivo.app.util.ThreadUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CritterBrain {
  public static final String TAG = "CritterBrain";

  //----------------------------------------------------------------------------------------------
  private Context mContext;
  /**
   * Holds the script's globals; every eval and exec runs against this scope.
   */
  private Scriptable mScope;

  //----------------------------------------------------------------------------------------------
  // state
  //----------------------------------------------------------------------------------------------
  // true if currently cycling through critters
  private boolean mAutoSpawn = false;
  // true if waiting a bit before spawning the next critter
  private boolean mWaitingAfterKill = false;
  // true if the current step was ended early, so no wait follows it
  private boolean mStopEarly = false;

  //----------------------------------------------------------------------------------------------
  private ImageView mView = null;
  private double mScale = 1.0;
  /**
   * The one live critter: null before the first spawn and after kill, and replaced by every spawn.
   */
  private Critter mCritter = null;
  private Random mRandom = new Random();

  //----------------------------------------------------------------------------------------------
  // Construction and destruction
  //----------------------------------------------------------------------------------------------

  public CritterBrain() {
    // Context.enter binds the Rhino context to the calling thread, so the Context.exit in shutdown
    // has to run on this same thread.
    mContext = Context.enter();
    // Level -1 makes Rhino interpret scripts instead of compiling them to JVM bytecode, which
    // Android cannot load.
    mContext.setOptimizationLevel(-1);
    mScope = mContext.initStandardObjects();

    Object thisJS = Context.javaToJS(this, mScope);
    ScriptableObject.putProperty(mScope, "app", thisJS);

    String src = FileUtils.get().loadTextAssetAsStringOrEmpty("shared/critters.js");
    // The script has to be evaluated before init runs, because it defines the global functions
    // that eval and exec call.
    mContext.evaluateString(mScope, src, "critters.js", 1, null);

    eval("init(app);");
  }

  public void shutdown() {
    if (mContext != null) {
      // Nulling the context afterwards turns every later eval and exec into a no-op that returns
      // null.
      Context.exit();
      mScope = null;
      mContext = null;
    }
  }

  //----------------------------------------------------------------------------------------------
  // Callable from JS
  //----------------------------------------------------------------------------------------------

  /** Creates a bug from its name. */
  public static Critter createCritter(String what, ImageView view, double scale) {
    Critter critter;
    // Any unrecognised name, including one in a different letter case, becomes a Ladybug; a null
    // name throws.
    switch (what) {
      case "ant":     critter = new Ant(view, scale);        break;
      case "bee":     critter = new Bee(view, scale);        break;
      case "beetle":  critter = new Beetle(view, scale);     break;
      case "spider":  critter = new Spider(view, scale);     break;
      case "ladybug":                                        // fall through
      default:        critter = new Ladybug(view, scale);    break;
    }
    return critter;
  }

  public void spawn(final String what, double x, double y) {
    try {
      // The previous critter's bitmaps are released only when the kind changes, compared ignoring
      // case. Any exception here is logged and swallowed, so the script never sees an error.
      if (mCritter != null && !mCritter.getName().equalsIgnoreCase(what)) {
        mCritter.recycleBitmaps();
      }

      mCritter = createCritter(what, mView, mScale);
      mCritter.moveTo(x, y);
    } catch (Exception e) {
      Log.e(TAG, "Exception", e);
    }
  }


  // Starts the critter moving over a certain number of seconds.
  // Upon completion, calls back into JS.
  public void step(double x, double y, String mode, double speed, double heading,
                   final double wait) {
    try {
      // Cleared before the step starts, so an endStepEarly from an earlier step cannot skip this
      // step's wait.
      mStopEarly = false;
      mCritter.setAnimation(mode, speed);
      mCritter.animateTo(x, y, speed, heading, new Critter.AnimationStepCompleteListener() {
        @Override
        public void onCritterAnimationStepComplete(Critter critter) {
          // Waits under 0.0001 seconds count as no wait. The flag is read when the step ends, so
          // ending the step early at any point also skips its wait.
          if (wait < 0.0001 || mStopEarly) {
            stepCompleted();
          } else {
            waitThenStepCompleted(wait);
          }
        }
      });
    } catch (Exception e) {
      Log.e(TAG, "Exception", e);
    }
  }

  private void waitThenStepCompleted(double wait) {
    // Seconds become whole milliseconds by truncation, e.g. a wait of 1.2345 is posted as 1234.
    ThreadUtils.get().runOnUiThreadAfterDelay((int) (1000 * wait), new Runnable() {
      @Override
      public void run() { stepCompleted(); }
    });
  }

  // Stops the critter immediately and makes it disappear.
  // If auto-spawning, waits a few seconds and then asks JS to spawn the next one.
  public void kill() {
    try {
      mCritter.kill();
      mCritter = null;

      if (mAutoSpawn) {
        // Makes tapCritter ignore taps until the delayed spawn runs.
        mWaitingAfterKill = true;
        ThreadUtils.get().runOnUiThreadAfterDelay(
            (int) (1000 * getRandomDelay()),
            new Runnable() {
              @Override
              public void run() {
                mWaitingAfterKill = false;
                // Checked again when the delay ends, so a stopCritter during the pause cancels
                // this spawn.
                if (mAutoSpawn) {
                  exec("spawn");
                }
              } });
      }
    } catch (Exception e) {
      // If no critter was live, the call throws before any spawn is scheduled, so nothing
      // respawns.
      Log.e(TAG, "Exception", e);
    }
  }

  //----------------------------------------------------------------------------------------------
  // Callable from Java
  //----------------------------------------------------------------------------------------------

  public void endStepEarly() {
    AudioManager.get().onTapForwards();
    // Set before stopInPlace so that the step's completion callback goes straight to stepCompleted
    // and skips the wait.
    mStopEarly = true;
    mCritter.stopInPlace();
  }

  /**
   * Returns seconds in the range [5, 8); e.g. nextDouble 0.5 gives 6.5, which kill posts as 6500
   * ms.
   */
  private double getRandomDelay() { return 5.0 + mRandom.nextDouble() * 3.0; }

  public void setResolution(ImageView view, float scale, int screenWidthDP, int screenHeightDP) {
    mScale = scale;
    mView = view;
    // With no live critter the view is hidden; a live critter's visibility is left as it is.
    if (mCritter == null) { Critter.hideView(mView); }
    eval("setResolution(" + screenWidthDP + ", " + screenHeightDP + ", 45);");
  }

  public void spawnCritter() {
    // Calls made while auto-spawning already do nothing, so only one spawn chain runs at a time.
    if (!mAutoSpawn) {
      mAutoSpawn = true;
      exec("spawn");
    }
  }

  public void stopCritter() {
    // Only stops future spawning: the current critter keeps moving, and a pending post-kill spawn
    // is skipped.
    mAutoSpawn = false;
  }

  public void stepCompleted() { exec("stepCompleted"); }

  public void tapCritter() {
    // Taps during the pause after a kill are ignored.
    if (!mWaitingAfterKill) {
      exec("tapped");
    }
  }

  private boolean isCritterVisible() {
    return mCritter != null && mCritter.mView != null &&
        mCritter.mView.getVisibility() == View.VISIBLE;
  }

  private void getCritterTranslation(float[] t) {
    Animation animation = mCritter.mView.getAnimation();
    // While a CritterAnimation runs, its translation is the on-screen offset; otherwise the
    // critter's stored position is used.
    if (animation instanceof CritterAnimation) {
      CritterAnimation critterAnimation = (CritterAnimation) animation;
      t[0] = critterAnimation.mTranslateX;
      t[1] = critterAnimation.mTranslateY;
    } else {
      t[0] = (float) mCritter.mX;
      t[1] = (float) mCritter.mY;
    }
  }

  public boolean isPointInCritter(float x, float y) {
    boolean inside = false;
    if (isCritterVisible()) {
      float[] t = new float[2];
      getCritterTranslation(t);
      Rect rect = new Rect();
      mCritter.mView.getHitRect(rect);
      // getHitRect reports the view's layout bounds, which view Animations do not move, so the
      // touch is shifted back by the translation instead. E.g. translation (100, 50) and touch
      // (130, 70) test the point (30, 20).
      inside = rect.contains((int) (x - t[0]), (int) (y - t[1]));
    }
    return inside;
  }

  private Object eval(String code) {
    if (mContext == null) { return null; }
    Object o = null;
    try {
      // The source name java labels errors raised by these snippets; any failure is logged and the
      // method returns null.
      o = mContext.evaluateString(mScope, code, "java", 1, null);
    } catch (RhinoException e) {
      Log.e(TAG, "RhinoException", e);
    } catch (Exception e) {
      Log.e(TAG, "Exception", e);
    }
    return o;
  }

  private Object exec(String name, Object... params) {
    if (mContext == null) { return null; }
    Object o = null;
    try {
      // A missing global comes back as Scriptable.NOT_FOUND, which fails this cast and is logged
      // like any script error.
      Function f = (Function) mScope.get(name, mScope);
      o = f.call(mContext, mScope, mScope, params);
    } catch (RhinoException e) {
      Log.e(TAG, "RhinoException", e);
    } catch (Exception e) {
      Log.e(TAG, "Exception", e);
    }
    return o;
  }
}
