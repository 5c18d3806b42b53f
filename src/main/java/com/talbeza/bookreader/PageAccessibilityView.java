/*
 * A view that exists only to announce content changes to accessibility services.
 * notifyContentChanged sends a window-content-changed event, marked as a state-description change,
 * with this view as the sender.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

/**
 * コンテンツ変更のアクセシビリティイベントを送出するためのView
 */
class PageAccessibilityView extends View {
    private final AccessibilityManager accessibilityManager;

    PageAccessibilityView(Context context) {
        super(context);
        accessibilityManager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Lets the view hold focus in touch mode, not only through keyboard navigation.
        setFocusableInTouchMode(true);
    }

    void notifyContentChanged() {
        // APIレベル30以上のみ
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        // アクセシビリティが有効な場合のみ
        if (!accessibilityManager.isEnabled()) {
            return;
        }

        AccessibilityEvent event = AccessibilityEvent.obtain();
        event.setEventType(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setContentChangeTypes(AccessibilityEvent.CONTENT_CHANGE_TYPE_STATE_DESCRIPTION);
        // The unchecked send skips the accessibility-enabled check, which is why the manager is
        // checked explicitly above.
        sendAccessibilityEventUnchecked(event);
    }
}
