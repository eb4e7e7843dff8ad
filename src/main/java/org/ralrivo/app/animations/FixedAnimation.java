/*
 * Holds a view at one fixed transform by copying the given matrix into every frame, whatever the
 * elapsed time.
 */
package org.ralrivo.app.animations;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animation class that stops dead at a fixed point
 */
public class FixedAnimation extends Animation {

    private Matrix mMatrix;

    public FixedAnimation(Matrix m) {
        // The matrix is kept by reference, so any later change to it shows in later frames.
        mMatrix = m;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        t.getMatrix().set(mMatrix);
    }
}
