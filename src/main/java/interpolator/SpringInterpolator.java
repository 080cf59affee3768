/*
 * Eases an animation along the curve of a critically damped spring, normalized to run exactly from
 * 0 to 1.
 */
package interpolator;

import android.animation.TimeInterpolator;

/**
 * A critically damped spring released from 0 towards 1: it leaves the start quickly and settles
 * slowly into the end without overshooting. The curve is scaled so that it is exactly 0 at 0
 * and exactly 1 at 1.
 */
public class SpringInterpolator implements TimeInterpolator {
    // Stiffness: at 1 the unscaled spring has covered all but 0.3 % of the way.
    private static final float K = 8f;
    /**
     * spring(1) is 1 - 9e^-8, about 0.99698; dividing by it makes input 1 give exactly 1. Input
     * 0.5 gives 0.9084 / 0.99698, about 0.911.
     */
    private static final float END = spring(1f);

    private static float spring(float t) {
        return 1f - (1f + K * t) * (float) Math.exp(-K * t);
    }

    @Override
    public float getInterpolation(float input) {
        return spring(input) / END;
    }
}
