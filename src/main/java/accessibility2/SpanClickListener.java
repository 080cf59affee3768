/*
 * Declares the callback that performs an accessible span's click, given the span's action and
 * arguments.
 */
package accessibility2;

import android.os.Bundle;

/**
 * Carries out the click of an {@link AccessibleClickSpan}: action is the span's action id, and
 * arguments hold its span id under "ACCESSIBILITY_CLICKABLE_SPAN_ID".
 */
public interface SpanClickListener {
    void performAction(int action, Bundle arguments);
}
