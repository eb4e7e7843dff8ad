/*
 * Carries a view in a straight line from one point to another while turning it from one heading to
 * another, both linear in the interpolated time. Each frame rotates the view about its own centre,
 * which is taken from initialize, and then moves it. The last position drawn is kept in public
 * fields, so a caller that stops the animation part-way can read where the view was.
 */
package org.ralrivo.app.animations;

import android.graphics.PointF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animation class to move critter to new position
 */
public class CritterAnimation extends Animation {

    private PointF mFrom;
    private PointF mCentre;
    private PointF mPath;
    private float mFromHeading;
    private float mToHeading;

    public float mTranslateX = 0;
    public float mTranslateY = 0;

    public CritterAnimation(double fromX, double fromY,
                            double fromHeading, // rads
                            double toX, double toY,
                            double toHeading // rads
    ) {
        mFrom = new PointF((float)fromX, (float)fromY);
        mFromHeading = (float)fromHeading;
        PointF to = new PointF((float)toX, (float)toY);
        mToHeading = (float)toHeading;
        // Stored as an offset so each frame needs only one multiply-add per axis.
        mPath = new PointF(to.x - mFrom.x, to.y - mFrom.y);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Rotation pivot in the view's own size; applyTransformation relies on this being set
        // first.
        mCentre = new PointF((float) width / 2, (float) height / 2);
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        float x = mFrom.x + mPath.x * interpolatedTime;
        float y = mFrom.y + mPath.y * interpolatedTime;

        // Headings are blended as plain numbers, so going from 0.1 to 6.2 rad sweeps through 6.1
        // rad.
        float heading = mFromHeading + (mToHeading - mFromHeading) * interpolatedTime;

        // Radians to degrees, as Matrix.setRotate expects: with the next line, 0 rad becomes 90°
        // and π/2 becomes 0°.
        heading = heading / (float)Math.PI * 180.f;
        heading = -heading + 90; // I don't understand why - must be something to do with +ve y being down?

        // The rotation is set first and the move is applied after it, so the view turns about its
        // centre and then shifts.
        t.getMatrix().setRotate(heading, mCentre.x, mCentre.y);
        t.getMatrix().postTranslate(x, y);

        // Kept so Critter.stopInPlace can read the point the view was last drawn at.
        mTranslateX = x;
        mTranslateY = y;
    }
}
