/*
 * Builds a centered, cancelable dialog from one inflated layout that holds a title, a message and
 * a layout area, which bindList fills through BookCoverView. The builder constructor creates the
 * themed dialog and looks up the views, and the setters write into those views directly. create()
 * sets the content and the cancel behaviour, then returns the dialog without showing it.
 */
package app.dialog;

import jp.galnorex.kreader.android.epub.R;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class CustomDialog extends Dialog {
    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class CustomDialogBuilder {
        private Context context;
        private CustomDialog dialog;
        private View contentView;
        private TextView titleView;
        private TextView messageView;
        private RelativeLayout contentLayout;

        public CustomDialogBuilder(Context context) {
            this.context = context;

            // The themed dialog is made before inflation, and the views are found once here so
            // that later setters act on them directly.
            dialog = new CustomDialog(this.context, 2131820544);
            contentView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(2131492994, null, false);
            titleView = (TextView) contentView.findViewById(R.id.library_dialog_title);
            messageView = (TextView) contentView.findViewById(R.id.library_dialog_text);
            contentLayout = (RelativeLayout) contentView.findViewById(R.id.library_dialog_layout);
        }

        public CustomDialog create() {
            Window window = dialog.getWindow();

            if (window != null) {
                window.setGravity(Gravity.CENTER);
            }

            dialog.setContentView(contentView);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            return dialog;
        }

        public CustomDialogBuilder bindList(Map map, List list) {
            // These are the declared layout params, not measured sizes, so a match_parent or
            // wrap_content declaration arrives as its negative constant rather than as pixels.
            int width = contentLayout.getLayoutParams().width;
            int height = contentLayout.getLayoutParams().height;

            BookCoverView viewFrame = new BookCoverView(context, contentLayout, map);
            viewFrame.bind(width, height, list);
            return this;
        }

        public CustomDialogBuilder setMessage(String message) {
            messageView.setText(message);
            // The listener stays registered and reruns on every draw, because the line count is
            // known only after the text has been laid out.
            messageView.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {

                /*
                 * Single-line messages are centered, two-line messages are left-aligned,
                 * longer ones keep their current gravity.
                 */
                @Override
                public void onDraw() {
                    // Before layout the count is 0, which takes the else branch and centres the
                    // text.
                    int count = messageView.getLineCount();
                    if(count > 1) {
                        if(count != 2) {
                            return;
                        }

                        messageView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    }
                    else {
                        messageView.setGravity(Gravity.CENTER_HORIZONTAL);
                    }
                }
            });
            return this;
        }

        public CustomDialogBuilder setTitle(String title) {
            titleView.setText(title);

            return this;
        }
    }
}
