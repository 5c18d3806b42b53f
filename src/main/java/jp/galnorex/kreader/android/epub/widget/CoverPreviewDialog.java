/*
 * Full-width dialog that shows a book cover decoded from a file path and closes when the cover is
 * tapped. The constructor inflates the layout and wires the tap-to-dismiss listener. setCoverPath
 * decodes the image and hands it to the view. showFullWidth displays the dialog only once a cover
 * exists, and because setCoverPath returns the dialog the two calls can be chained.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import java.util.Objects;

import jp.galnorex.kreader.android.epub.support.KReaderLog;

public class CoverPreviewDialog extends Dialog {

    private CustomCoverImageView coverView;
    /**
     * Stays null until setCoverPath runs, and also after it if the file cannot be decoded, which
     * makes showFullWidth return without showing.
     */
    private Bitmap cover;

    public CoverPreviewDialog(@NonNull Context context) {
        this(context, R.style.preview_dialog_theme);
    }

    public CoverPreviewDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);

        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_cover_preview_dialog, null, false);
        setContentView(view);

        coverView = view.findViewById(R.id.cover_image);
        coverView.setOnClickListener(new CustomCoverImageView.CoverClickListener() {
            @Override
            public void onCoverClick() {
                if (isShowing()) {
                    dismiss();
                }
            }
        });
    }

    @NonNull
    public CoverPreviewDialog getSelf() {
        return this;
    }

    public CoverPreviewDialog setCoverPath(String path) {
        // BitmapFactory.decodeFile returns null when the path cannot be read or decoded, and that
        // null is still passed to the view.
        cover = BitmapFactory.decodeFile(path);
        coverView.setImageView(cover);

        return this;
    }

    public void showFullWidth() {
        // Without a cover there is nothing to preview, so the dialog is not shown; the error is
        // only logged when logging is enabled.
        if (cover == null) {
            if (KReaderLog.enabled) {
                KReaderLog.error(getContext().getResources().getString(R.string.preview_invalid));
            }
            return;
        }
        // Repeated calls while the dialog is visible do nothing, so the layout is not applied
        // again.
        if (isShowing()) {
            return;
        }
        Window window = getWindow();
        Objects.requireNonNull(window);
        WindowManager.LayoutParams lp = window.getAttributes();

        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        // Back presses and outside taps cannot close the dialog, which leaves tapping the cover as
        // the way to dismiss it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // The window attributes are written after show(), so the full-width size applies to the
        // window once it is displayed.
        show();
        window.setAttributes(lp);
        getWindow().setAttributes(lp);
    }

}
