/*
 * Accessibility click span: a click does no work itself. It puts its span id into a Bundle under
 * the key ACCESSIBILITY_CLICKABLE_SPAN_ID and hands that Bundle, with the stored action id, to the
 * handler's performAction, which carries out the click.
 */
package accessibility2;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 无障碍使用的， ClickableSpan 最终仍然需要执行 {@link SpanClickListener#performAction(int, Bundle)}实现点击功能
 */
public final class AccessibleClickSpan extends ClickableSpan {
    private final int spanId;
    private final SpanClickListener actionHandler;
    private final int actionId;

    public AccessibleClickSpan(int spanClickId, SpanClickListener actionHandler, int actionId) {
        this.spanId = spanClickId;
        this.actionHandler = actionHandler;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View widget) {
        final Bundle arguments = new Bundle();
        arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
        actionHandler.performAction(actionId, arguments);
    }

}
