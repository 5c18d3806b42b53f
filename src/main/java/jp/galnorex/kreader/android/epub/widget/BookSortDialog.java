/*
 * Bottom sheet for choosing the bookshelf sort order. Each of eight radio buttons maps to one
 * SortOrder value, and the current order is checked when the sheet opens. The constructor looks up
 * all the buttons before checkOrder marks one of them. onBindView registers a group listener that
 * maps the checked id back to a SortOrder, reports it and closes the sheet. Picking a button
 * reports the new order at once, with no confirm step.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentManager;

import jp.galnorex.kreader.android.epub.books.mybook.BookListBase;

/**
 * 本棚画面ソート順変更ダイアログ
 *
 * Bookshelf sort order change dialog
 */
public class BookSortDialog extends BaseBottomSheetDialog {

 	/**
 	 * Looked up once in the constructor; only checkOrder uses these fields, to preselect the
 	 * current order.
 	 */
 	private final RadioButton radioBuyTime;
 	private final RadioButton radioBookshelf;
 	private final RadioButton radioTitle;
 	private final RadioButton radioAuthor;
 	private final RadioButton radioOpenedAt;
 	private final RadioButton radioSeries;
 	private final RadioButton radioLabel;
 	private final RadioButton radioEvaluate;

    private final Context context;
    /**
     * Stays null until setListener is called; until then a pick only closes the sheet.
     */
    private SortOrderListener listener;

    public interface SortOrderListener{
        void onOrderSelected(BookListBase.SortOrder Order);
    }

    public BookSortDialog(Context context, FragmentManager manager, BookListBase.SortOrder currentOrder) {
        super(context, manager, R.layout.dialog_book_sort, true);
        this.context = context;

        radioBuyTime = (RadioButton)contentView.findViewById(R.id.radio_buy_time);
        radioBookshelf = (RadioButton)contentView.findViewById(R.id.radio_bookshelf);
        radioTitle = (RadioButton)contentView.findViewById(R.id.radio_title);
        radioAuthor = (RadioButton)contentView.findViewById(R.id.radio_author);
        radioOpenedAt = (RadioButton)contentView.findViewById(R.id.radio_opened_at);
        radioSeries = (RadioButton)contentView.findViewById(R.id.radio_series);
        radioLabel = (RadioButton)contentView.findViewById(R.id.radio_label);
        radioEvaluate = (RadioButton)contentView.findViewById(R.id.radio_evaluate);

        // Runs after all eight lookups, because it may check any of the buttons.
        checkOrder(currentOrder);
    }

   /**
    * 選択されたラジオボタンのIDからソート順を求める
    *
    * Map the checked radio button id to a sort order
    */
   private BookListBase.SortOrder orderFromId(int id) {
       // Buy-time order is the default, so an id that matches no case yields ORDER_BY_BUY_TIME.
       // This includes -1, which RadioGroup passes when its check is cleared.
       BookListBase.SortOrder order = BookListBase.SortOrder.ORDER_BY_BUY_TIME;
       // A switch on R.id values compiles only where those ids are constant fields, as they are in
       // an application module.
       switch (id) {
           case R.id.radio_title:
               order = BookListBase.SortOrder.ORDER_BY_TITLE;
               break;

           case R.id.radio_author:
               order = BookListBase.SortOrder.ORDER_BY_AUTHOR;
               break;

           case R.id.radio_opened_at:
               order = BookListBase.SortOrder.ORDER_BY_OPENED_AT;
               break;

           case R.id.radio_buy_time:
               order = BookListBase.SortOrder.ORDER_BY_BUY_TIME;
               break;

           case R.id.radio_series:
               order = BookListBase.SortOrder.ORDER_BY_SERIES;
               break;

           case R.id.radio_label:
               order = BookListBase.SortOrder.ORDER_BY_LABEL;
               break;

           case R.id.radio_evaluate:
               order = BookListBase.SortOrder.ORDER_BY_EVALUATE;
               break;

           case R.id.radio_bookshelf:
               order = BookListBase.SortOrder.ORDER_BY_BOOKSHELF;
               break;

       }
       return order;
   }


   /**
    * シェルフに設定されているソート順に従いソート順変更選択状態に反映させる
    *
    * Apply the current shelf's sort order into the sort order dialog
    */
    private void checkOrder(BookListBase.SortOrder currentOrder){
        // Each known order checks its own button and returns. For example, ORDER_BY_TITLE falls
        // past the buy-time, null and bookshelf tests and then checks radioTitle.
        if(currentOrder == BookListBase.SortOrder.ORDER_BY_BUY_TIME){
            if(currentOrder == BookListBase.SortOrder.ORDER_BY_BUY_TIME){
                radioBuyTime.setChecked(true);
                return;
            }
        }

        // ソート順が未設定の場合は購入日順
        //
        // No sort order falls back to the buy time order
        if(currentOrder == null){
            radioBuyTime.setChecked(true);
            return;
        }

        if(currentOrder == BookListBase.SortOrder.ORDER_BY_BOOKSHELF){
            if(currentOrder == BookListBase.SortOrder.ORDER_BY_BOOKSHELF){
                radioBookshelf.setChecked(true);
                return;
            }
        }

        if(currentOrder == BookListBase.SortOrder.ORDER_BY_TITLE){
            if(currentOrder == BookListBase.SortOrder.ORDER_BY_TITLE){
                radioTitle.setChecked(true);
                return;
            }
        }

        if(currentOrder == BookListBase.SortOrder.ORDER_BY_AUTHOR){
            if(currentOrder == BookListBase.SortOrder.ORDER_BY_AUTHOR){
                radioAuthor.setChecked(true);
                return;
            }
        }

        if(currentOrder == BookListBase.SortOrder.ORDER_BY_OPENED_AT){
            if(currentOrder == BookListBase.SortOrder.ORDER_BY_OPENED_AT){
                radioOpenedAt.setChecked(true);
                return;
            }
        }

        if(currentOrder == BookListBase.SortOrder.ORDER_BY_SERIES){
            if(currentOrder == BookListBase.SortOrder.ORDER_BY_SERIES){
                radioSeries.setChecked(true);
                return;
            }
        }

        if(currentOrder == BookListBase.SortOrder.ORDER_BY_LABEL){
            if(currentOrder == BookListBase.SortOrder.ORDER_BY_LABEL){
                radioLabel.setChecked(true);
                return;
            }
        }

        // An order that none of these tests matches checks no button and leaves the group as the
        // layout set it.
        if(currentOrder == BookListBase.SortOrder.ORDER_BY_EVALUATE){
            if(currentOrder == BookListBase.SortOrder.ORDER_BY_EVALUATE){
                radioEvaluate.setChecked(true);
                return;
            }
        }
    }

    @Override
    void onBindView(Context context, View contentView) {
        // One listener covers the whole group: whenever the checked button changes, the mapped
        // order is sent to the listener first, and the sheet is hidden after that.
        RadioGroup group = (RadioGroup)this.contentView.findViewById(R.id.section_sort_order);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(null != listener){
                    listener.onOrderSelected(orderFromId(checkedId));
                }
                hideSheet();
            }
        });

        // The close view only hides the sheet and never calls the listener.
        View closeView = contentView.findViewById(R.id.text_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSheet();
            }
        });
    }

    public void setListener(SortOrderListener listener) {
        this.listener = listener;
    }
}
