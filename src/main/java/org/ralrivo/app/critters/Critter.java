/*
 * Base for things on the map, each of which draws itself through one ImageView. Model coordinates
 * and speeds are multiplied by mScale to get view pixels. moveTo places the critter and marks it
 * as just spawned, so the first animateTo takes its heading without turning. Each animateTo runs
 * one straight leg as a CritterAnimation and records the target as the current position at once.
 * stopInPlace reads back the point last drawn. Subclasses pick frame sets through changeAnimation
 * and setViewAnimation, which play them as the view's background.
 */
package org.ralrivo.app.critters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import org.ralrivo.app.animations.CritterAnimation;

/**
 * Base class for things on the map
 */
public abstract class Critter {

    public Critter(ImageView view, double scale) {
        mView = view;
        mScale = scale;
    }

    /**
     * Added to every heading passed to animateTo.
     */
    protected void setRotationFudge(double rotationFudge) {
        mRotationFudge = rotationFudge;
    }

    /**
     * No animation is started here. Only the stored start point of the next animateTo changes.
     */
    public void moveTo(double toX, double toY) {
        mX = mScale * toX;
        mY = mScale * toY;
        mJustSpawned = true;
        mView.setVisibility(View.VISIBLE);
    }

    public interface AnimationStepCompleteListener {
        void onCritterAnimationStepComplete(Critter critter);
    }

    public void animateTo(double toX,
                          double toY,
                          double speed,
                          double heading, //rads
                          final AnimationStepCompleteListener listener) {
        final double finalX = toX * mScale;
        final double finalY = toY * mScale;
        // Speed is scaled like distance, so the duration is the same in model units. At scale 2,
        // 50 units is 100 px, and speed 10 becomes 20 px/s, giving 5 s.
        speed *= mScale;
        heading += mRotationFudge;

        // Right after a spawn the leg starts at its own target heading, so the view does not spin
        // from the old one.
        if (mJustSpawned) {
            mJustSpawned = false;
            mHeading = heading;
        }

        double dX = finalX - mX;
        double dY = finalY - mY;
        double dist = Math.sqrt(dX * dX + dY * dY);
        double time = dist / speed;

        CritterAnimation anim = new CritterAnimation(mX, mY, mHeading, finalX, finalY, heading);
        // The duration is in seconds, and the animation wants whole milliseconds.
        anim.setDuration((int) (time * 1000));
        anim.setRepeatCount(0);
        // The view's layout position never moves, so the final transform must stay on screen after
        // the leg ends.
        anim.setFillAfter(true);
        anim.setInterpolator(new LinearInterpolator());

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The listener gets this critter so one listener can drive many critters.
                listener.onCritterAnimationStepComplete(Critter.this);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        mView.startAnimation(anim);

        // Update co-ords
        mX = finalX;
        mY = finalY;
        mHeading = heading;
    }

    public abstract void setAnimation(String name, double animationSpeed);

    // Returns true on change of animation type or speed by more than 25%
    protected boolean changeAnimation(String name, double animationSpeed) {
        boolean needsChange = true;
        // The name starts as "", so the first call with any other name always reports a change.
        if (mCurrentAnimationName.equals(name)) {
            // The threshold is relative to the speed the frames were last built for. At 8, only a
            // difference above 2 counts, and a series of small changes adds up until it does.
            if (Math.abs(animationSpeed - mCurrentAnimationSpeed) > mCurrentAnimationSpeed / 4) {
                // Change of speed so animate to new speed
                mCurrentAnimationSpeed = animationSpeed;
            } else {
                // Same speed so don't change
                needsChange = false;
            }
        } else {
            // A new name always counts as a change, whatever the speed.
            mCurrentAnimationName = name;
            mCurrentAnimationSpeed = animationSpeed;
        }
        return needsChange;
    }

    void setName(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    public void kill() {
        hideView(mView);
    }

    /**
     * Clears the move, hides the view and drops the frame background, so the view no longer holds
     * the frames.
     */
    public static void hideView(ImageView view) {
        view.clearAnimation();
        view.setVisibility(View.GONE);
        view.setBackgroundResource(0);
    }
    
    /**
     * Expects the view background to be the AnimationDrawable that setViewAnimation put there.
     */
    void recycleBitmaps() {
        // Release the frame bitmaps and detach callbacks so the frames can be collected
        AnimationDrawable animation = (AnimationDrawable)mView.getBackground();
        // Detached before the bitmaps are recycled, so the view is not left holding the recycled
        // frames.
        mView.setBackgroundResource(0);
        int numFrames = animation.getNumberOfFrames();
        for (int i = 0; i < numFrames; ++i) {
            Drawable frame = animation.getFrame(i);
            if (frame instanceof BitmapDrawable) {
                ((BitmapDrawable)frame).getBitmap().recycle();
            }
            if (frame != null) frame.setCallback(null);
        }
        animation.setCallback(null);
    }

    public void stopInPlace() {
        // instanceof is also false when no animation is running, and then the stored position is
        // kept.
        if ((mView.getAnimation() instanceof CritterAnimation)) {
            CritterAnimation animation = (CritterAnimation)mView.getAnimation();
            mX = animation.mTranslateX;
            mY = animation.mTranslateY;
        }
        // Cleared only after the position is read, since clearing removes the animation from the
        // view.
        mView.clearAnimation();
    }

    /**
     * Joins two arrays in order: {1,2} and {3} give {1,2,3}. Either array may be empty.
     */
    public static int[] concatenateArrays(int[] a1, int[] a2) {
        int[] result = new int[a1.length + a2.length];
        for (int i = 0; i != a1.length; ++i) {
            result[i] = a1[i];
        }
        for (int i = 0; i != a2.length; ++i) {
            result[a1.length + i] = a2[i];
        }
        return result;
    }

    public static int[] reverseArray(int[] array) {
        int[] result = new int[array.length];
        // The two indexes walk from opposite ends: {1,2,3} becomes {3,2,1}.
        for (int i = 0, j=result.length-1; i != array.length; ++i, --j) {
            result[j] = array[i];
        }
        return result;
    }

    protected void setViewAnimation(int[] ids, double animLength, int repeatCount) {
        AnimationDrawable ad = new AnimationDrawable();
        // The frames play once only when repeatCount is 1. The subclasses pass 0, so their frames
        // loop.
        ad.setOneShot(repeatCount == 1);
        // The cycle length is spread evenly over the frames: 4 s over 24 frames gives 166 ms each.
        int durationMs = (int)(animLength / ids.length * 1000);
        for (int i : ids) {
            // Each frame decodes its own bitmap: recycleBitmaps must not recycle one that the
            // resources' drawable cache hands to the next critter of the kind.
            Bitmap b = BitmapFactory.decodeResource(mView.getResources(), i);
            // A resource that does not decode adds no frame, so the remaining frames each keep
            // their share of the cycle.
            if (b != null) {
                ad.addFrame(new BitmapDrawable(mView.getResources(), b), durationMs);
            }
        }
        mView.setBackgroundDrawable(ad);
        ad.start();
    }

    /**
     * Position in view pixels, after scaling, at the end of the latest leg.
     */
    ImageView mView;
    double mX = 0;
    double mY = 0;

    /**
     * Heading in radians, with the rotation adjustment already added.
     */
    private double mHeading = 0;
    private String mCurrentAnimationName = "";
    private double mCurrentAnimationSpeed = 0;
    private boolean mJustSpawned = false;
    private double mScale = 1;
    private double mRotationFudge = 0;
    private String name;
}
