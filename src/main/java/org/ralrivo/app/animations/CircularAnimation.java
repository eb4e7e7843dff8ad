/*
 * Moves a view once around a circle of radius mRadius that starts and ends at the view's own
 * position, with the circle's centre mRadius above it.
 */
package org.ralrivo.app.animations;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Implementation of circular animation
 */
public class CircularAnimation extends Animation {

    private final float mRadius;

    public CircularAnimation(float radius) {
        mRadius = radius;
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        // At time 0 the matrix is left untouched, which matches the zero offset the formula would
        // give there.
        if (interpolatedTime != 0.f) {
            // The angle starts at π/2, so at t=0.5 it is 3π/2 and the offset is (0, -2·mRadius),
            // the top of the circle.
            double v = interpolatedTime * Math.PI * 2 + Math.PI / 2;
            float xc = mRadius * (float)Math.cos(v);
            float yc = mRadius * (float)Math.sin(v) - mRadius;
            t.getMatrix().setTranslate(xc, yc);
        }
    }
}
