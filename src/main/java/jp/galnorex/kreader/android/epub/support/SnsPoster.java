/*
 * Wraps the targets array in an ArrayAdapter that draws each row as its label with an icon on the
 * left, shows it at once in an AlertDialog, and maps a clicked row back to the array by position.
 * The adapter and the click listener read the same array, so row positions and array indexes
 * always match.
 */
package jp.galnorex.kreader.android.epub.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * The SNS share list: shows the share targets with their icons and hands the one picked to the
 * callback. Back or a touch outside the list cancels.
 */
public abstract class SnsPoster {

    public interface ShareCallback {
        void onSelected(ShareIntentHolder shareTarget);

        void onCancelled();
    }

    public static void share(Activity activity, final ShareCallback callback, String title, final ShareIntentHolder[] targets) {
        // The padding between icon and label is a third of this, by integer division: a 120 px
        // icon gets 40 px.
        final int iconSize = LayoutUtils.dpToPx(activity, 40);
        ArrayAdapter<ShareIntentHolder> adapter = new ArrayAdapter<ShareIntentHolder>(activity,
                android.R.layout.select_dialog_item, android.R.id.text1, targets) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The row view itself is cast, so the layout's root must be the text view.
                TextView view = (TextView) super.getView(position, convertView, parent);
                ShareIntentHolder target = getItem(position);
                view.setText(target.label);
                if (target.icon != null) {
                    target.icon.setBounds(0, 0, iconSize, iconSize);
                }
                // Bounds are set above because setCompoundDrawables draws with the bounds already
                // on the drawable; a null icon leaves the row without one.
                view.setCompoundDrawables(target.icon, null, null, null);
                view.setCompoundDrawablePadding(iconSize / 3);
                return view;
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onSelected(targets[which]);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Picking a row dismisses the dialog without cancelling it, so only one of
                        // the two callbacks runs.
                        callback.onCancelled();
                    }
                })
                .show();
    }
}
