/*
 * Search and filter cell: a RelativeLayout that inflates cell_search_filter into itself and
 * exposes the child views as public fields for other code to fill in and wire up. It keeps no data
 * of its own and sets no listeners.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.galnorex.kreader.android.epub.R;

public class SuspendedSearchFilterCell extends RelativeLayout {
    /**
     * The Context passed to the constructor, assigned before initViews runs so that the inflater
     * can use it.
     */
    protected final Context context;
    /**
     * Each public view field stays null until initViews runs and then holds whatever findViewById
     * returned, so an id missing from the inflated layout leaves its field null.
     */
    public LinearLayout contentLayout;
    public ImageView coverImage;
    public TextView titleView;
    public LinearLayout firstRowLayout;
    public LinearLayout secondRowLayout;
    public TextView firstLabel;
    public TextView secondLabel;
    public TextView thirdLabel;
    public TextView fourthLabel;
    public TextView fifthLabel;
    public View root;
    public View container;
    public View filterBar;
    public View filterButton;
    public View orderButton;
    public View actionView;
    public View normalView;
    public View selectedView;
    public ImageView icon;
    public TextView label;
    public TextView countText;
    public TextView countTextSub;
    public TextView unitText;
    public TextView unitTextSub;
    public TextView hitCountText;
    public TextView hitUnitText;
    public TextView totalCountText;
    public TextView totalUnitText;

    public SuspendedSearchFilterCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Called from the constructor, so a subclass override runs before that subclass's own
        // field initializers.
        initViews();
    }

    protected void initViews() {
        // A clickable cell consumes taps instead of letting them pass to the views behind it.
        setClickable(true);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // These defaults fill the parent's width and wrap the height. A parent that adds the view
        // with its own params replaces them.
        setLayoutParams(layoutParams);
        // Inflating with this cell as root attaches the layout's views as its children, which is
        // why the findViewById calls that follow can find them.
        LayoutInflater.from(this.context).inflate(R.layout.cell_search_filter, this);
        contentLayout = findViewById(R.id.search_filter_content_inset);
        coverImage = findViewById(R.id.image);
        titleView = findViewById(R.id.status_label);
        firstRowLayout = findViewById(R.id.filter_list_1);
        secondRowLayout = findViewById(R.id.filter_list_2);
        firstLabel = findViewById(R.id.filter_item_1);
        thirdLabel = findViewById(R.id.filter_item_3);
        secondLabel = findViewById(R.id.filter_item_2);
        fourthLabel = findViewById(R.id.filter_item_4);
        fifthLabel = findViewById(R.id.filter_item_5);
        root = findViewById(R.id.search_filter_root);
        container = findViewById(R.id.search_filter_container);
        filterBar = findViewById(R.id.search_filter_bar);
        filterButton = findViewById(R.id.search_filter_button);
        orderButton = findViewById(R.id.search_filter_order_button);
        actionView = findViewById(R.id.search_filter_action);
        normalView = findViewById(R.id.search_filter_normal);
        selectedView = findViewById(R.id.search_filter_selected);
        icon = findViewById(R.id.search_filter_icon);
        label = findViewById(R.id.search_filter_label);
        countText = findViewById(R.id.search_filter_count);
        countTextSub = findViewById(R.id.search_filter_count_sub);
        unitText = findViewById(R.id.search_filter_unit);
        unitTextSub = findViewById(R.id.search_filter_unit_sub);
        hitCountText = findViewById(R.id.search_filter_hit_count);
        hitUnitText = findViewById(R.id.search_filter_hit_unit);
        totalCountText = findViewById(R.id.search_filter_total_count);
        totalUnitText = findViewById(R.id.search_filter_total_unit);
    }
}
