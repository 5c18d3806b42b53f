/*
 * Header row for the book list: a clickable, colored RelativeLayout holding one single-line,
 * end-ellipsized title. initView builds the title view and adds it vertically centered at the
 * start edge. setValue is then called for each node it shows, resetting the row height, showing
 * the BookEntry's title and choosing the start padding from the activity's layout mode. initView
 * must run before setValue, since setValue writes to titleView.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import app.bookshelf.ui.BookEntry;

public class HeaderBookListCell extends BaseBookView {
    private TextView titleView;

    public HeaderBookListCell(Context context) {
        super(context);
    }

    public HeaderBookListCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {
        setClickable(true);
        setBackgroundColor(this.context.getResources().getColor(2131099864));
        // The height is replaced on every setValue call.
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.titleView = new TextView(this.context);
        this.titleView.setTextSize(12.0f);
        this.titleView.setTextColor(this.context.getResources().getColor(2131099954));
        this.titleView.setEllipsize(TextUtils.TruncateAt.END);
        this.titleView.setMaxLines(1);
        this.titleView.setSingleLine(true);
        // The 12dp start padding is only the default; setValue overwrites it on every bind.
        this.titleView.setPadding(LayoutUtils.dpToPx(this.context, 12.0f), 0, 0, 0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_START);
        addView(this.titleView, params);
    }

    @Override
    protected void setValue(BookTreeNode node) {
        super.setValue(node);
        getLayoutParams().height = getResources().getDimensionPixelSize(2131165760);
        // The cast assumes every node bound to this cell carries a BookEntry; any other data
        // throws ClassCastException.
        BookEntry entry = (BookEntry) node.getData();
        this.titleView.setText(entry.getTitle());
        // The context must be a BookListBase. Wide layouts get 24dp of start padding and others
        // get the same 12dp as initView, so a reused cell never keeps stale padding.
        if (((BookListBase) this.context).isWideLayout()) {
            this.titleView.setPadding(LayoutUtils.dpToPx(this.context, 24.0f), 0, 0, 0);
        } else {
            this.titleView.setPadding(LayoutUtils.dpToPx(this.context, 12.0f), 0, 0, 0);
        }
    }
}
