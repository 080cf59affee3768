/*
 * Static helpers for animation: a linear interpolation function, plus interpolator instances that
 * are built once when the class loads and shared by every caller.
 */
package animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public class Interpolators {
    /**
     * For example, lerp(10, 20, 0.25) gives 10 + 0.25 * 10 = 12.5; amounts outside 0..1 extend
     * past either end.
     */
    public static float lerp(float start, float stop, float amount) {
        return start + amount * (stop - start);
    }

    public static final TimeInterpolator LINEAR = new LinearInterpolator();
    public static final TimeInterpolator FAST_OUT_SLOW_IN = new interpolator.SpringInterpolator();
    // Create the interpolators
    public static final TimeInterpolator overshoot = new android.view.animation.OvershootInterpolator();
    public static final TimeInterpolator bounce = new android.view.animation.BounceInterpolator();
    public static final TimeInterpolator decelerate = new android.view.animation.DecelerateInterpolator();

}
