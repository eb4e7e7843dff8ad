/*
 * Keeps one process-wide display scale factor and offers integer interpolation and dip-to-pixel
 * conversion.
 */
package org.ralrivo.app.util;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;

public class GraphicsUtils {

    private static final String TAG = "GraphicsUtils";

    // Singleton interface

    private static GraphicsUtils mSingleton = null;
    synchronized public static GraphicsUtils get() {
        if (mSingleton == null) {
            mSingleton = new GraphicsUtils();
        }
        return mSingleton;
    }

    /**
     * Static and zero until setDPScale runs; zero means unset, so getDPScale logs and returns 1.
     */
    private static double dpScale = 0;

    public void setDPScale(double dpScale) {
        GraphicsUtils.dpScale = dpScale;
    }

    public double getDPScale() {
        if (dpScale == 0) {
            Log.e(TAG, "DP scale not set");
            return 1;
        } else {
            return dpScale;
        }
    }

    public static int interpolate(int v0, int v1, float t) {
        // The product is truncated before v0 is added: v0=10, v1=20, t=0.25 gives (int)2.5 + 10 =
        // 12; t outside 0..1 extrapolates.
        return (int) (t * (v1 - v0)) + v0;
    }

    public static int dipToPixels(Context context, int dipValue) {
        float pixelValue = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
        return (int) pixelValue;
    }
}
