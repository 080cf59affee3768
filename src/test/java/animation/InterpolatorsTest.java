/*
 * Checks that Interpolators.lerp extrapolates past a fraction of 1 (10 to 20 at 2 gives 30). Also
 * checks that FAST_OUT_SLOW_IN starts at 0, ends at 1 and never decreases over ten samples.
 */
package animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.animation.TimeInterpolator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterpolatorsTest {
    @Test
    public void lerpAndFastOutSlowIn() {
        assertEquals(15f, Interpolators.lerp(10f, 20f, 0.5f), 0f);
        assertEquals(30f, Interpolators.lerp(10f, 20f, 2f), 0f);

        TimeInterpolator curve = Interpolators.FAST_OUT_SLOW_IN;
        assertEquals(0f, curve.getInterpolation(0f), 0f);
        assertEquals(1f, curve.getInterpolation(1f), 0f);
        float previous = 0f;
        // Samples 0.1 through 1.0. Each value must be at least the one before, starting from the
        // exact 0 asserted above.
        for (int i = 1; i <= 10; i++) {
            float value = curve.getInterpolation(i / 10f);
            assertTrue(value >= previous);
            previous = value;
        }
        // Fast out: more than half way after a quarter; slow in: the last tenth moves under 1 %.
        assertTrue(curve.getInterpolation(0.25f) > 0.5f);
        assertTrue(1f - curve.getInterpolation(0.9f) < 0.01f);
    }
}
