package jp.galnorex.kreader.android.epub.support;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * One share target: the explicit intent that starts it, with the label and icon that the share
 * list (SnsPoster) shows. The crop screen's entry has neither label nor icon.
 */
public class ShareIntentHolder {
    public final Intent intent;
    public final String label;
    public final Drawable icon;

    public ShareIntentHolder(Intent intent, String label, Drawable icon) {
        this.intent = intent;
        this.label = label;
        this.icon = icon;
    }
}
