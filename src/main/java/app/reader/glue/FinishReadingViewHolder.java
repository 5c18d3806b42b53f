/*
 * Holds the views of one cell, looked up by id once when the holder is created, so each bind in
 * FinishReadingAdapter reuses them instead of searching the layout again.
 */
package app.reader.glue;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import jp.galnorex.kreader.android.R;

public class FinishReadingViewHolder extends RecyclerView.ViewHolder {
    /**
     * The fields are package-private so the adapter reads and changes them directly.
     */
    TextView titleView;
    TextView subtitleView;
    LinearLayout container;
    ImageView coverImage;
    RelativeLayout overlayLayout;
    ImageView badgeImage;
    /**
     * A plain View; when its visibility is VISIBLE after a bind, the adapter attaches the reset
     * click listener to it.
     */
    View downloadButton;
    ImageView statusIcon;
    /**
     * Contains the progress layout, count and text views, which bindSection looks up inside it by
     * id.
     */
    LinearLayout sectionLayout;

    public FinishReadingViewHolder(@NonNull View view) {
        super(view);
        container = view.findViewById(R.id.item_item_container);
        titleView = view.findViewById(R.id.item_book_title_textview);
        subtitleView = view.findViewById(R.id.item_book_writer_textview);
        coverImage = view.findViewById(R.id.item_book_image_imageview);
        overlayLayout = view.findViewById(R.id.item_loading_layout);
        badgeImage = view.findViewById(R.id.sale_type_imageview);
        downloadButton = view.findViewById(R.id.item_download_button);
        statusIcon = view.findViewById(R.id.item_download_state_imageview);
        sectionLayout = view.findViewById(R.id.item_progress_header_layout);

    }


}
