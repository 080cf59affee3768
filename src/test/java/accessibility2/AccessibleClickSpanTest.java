/*
 * Checks that clicking an AccessibleClickSpan calls its callback with two things: the
 * constructor's third argument as the action, and a bundle holding the first argument under
 * ACCESSIBILITY_CLICKABLE_SPAN_ID.
 */
package accessibility2;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessibleClickSpanTest {
    @Test
    public void clickPerformsActionWithSpanId() {
        // One-element arrays let the lambda record what it received, because captured locals must
        // be effectively final.
        int[] action = new int[1];
        Bundle[] arguments = new Bundle[1];
        AccessibleClickSpan span = new AccessibleClickSpan(5, (id, args) -> {
            action[0] = id;
            arguments[0] = args;
        }, 16);

        span.onClick(new View(RuntimeEnvironment.getApplication()));
        assertEquals(16, action[0]);
        assertEquals(5, arguments[0].getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID"));
    }
}
