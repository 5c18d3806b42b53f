package jp.galnorex.kreader.android.epub.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.db.SearchHistoryDao;
import app.dialog.ShelfItemClickListener;
import app.dialog.ViewClickRelay;

import jp.galnorex.kreader.android.R;
import jp.galnorex.kreader.android.epub.books.mybook.MyBookListData;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

import util001.framework.init.AppStrings;

public class ShortcutAdapter extends RecyclerView.Adapter {

    private final LayoutInflater inflater;
    /**
     * Backing list; the constructor keeps the caller's reference, and a delete removes the entry
     * from it, so the list must allow removal.
     */
    private final List items;
    final Context context;
    /**
     * Every write is keyed by MyBookListData.getPosition(); the two prompt callbacks also write
     * through this field.
     */
    final SearchHistoryDao store;
        /**
         * Used without a null check on row selection, delete, and shortcut add, remove and rename.
         */
        ActionListener listener;

    /**
     * Row selection calls onItemSelected. Shortcut add, remove and rename call onDataChanged(true,
     * false); a delete calls onDataChanged(wasShortcut, true).
     */
    public interface ActionListener {
        void onItemSelected(MyBookListData data);

        void onDataChanged(boolean v, boolean v2);
    }

    /**
     * Values stored in the entry's total field and compared with getTotal(): 2 for PINNING, 1 for
     * SHORTCUT, 0 for NONE.
     */
    public enum PinMode {
        PINNING(2),
        SHORTCUT(1),
        NONE(0);
        
        int value;

        private PinMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public ShortcutAdapter(Context context, SearchHistoryDao store, List items) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.store = store;
        this.items = items;
    }

    // Entry points used by the click listeners of the item views.
    public static void handleEditAction(ShortcutAdapter adapter, MyBookListData itemData, ItemViewHolder holder, ItemActionPopup.Action action) {
        adapter.applyEditAction(itemData, holder, action);
    }

    public static void handlePinClick(ShortcutAdapter adapter, MyBookListData itemData, ItemViewHolder holder, View clickView) {
        adapter.togglePin(itemData, holder, clickView);
    }

    public static void handleItemClick(ShortcutAdapter adapter, MyBookListData itemData, View clickView) {
        adapter.notifyItemSelected(itemData, clickView);
    }

    public static void handleMoreClick(ShortcutAdapter adapter, String editLabel, MyBookListData itemData, ItemViewHolder holder, View anchorView) {
        adapter.showEditDialog(editLabel, itemData, holder, anchorView);
    }

    /**
     * ignoreClick has an empty body, so this click has no effect.
     */
    public static void handleEmptyClick(View clickView) {
        ignoreClick(clickView);
    }

    private static void ignoreClick(View clickView) {
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        return new ItemViewHolder(inflater.inflate(R.layout.generate_string_res, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        // statusBuilder becomes the tag text and statusTextBuilder becomes the detail text; the
        // tag text is set on the view only after all groups are built.
        MyBookListData itemData = (MyBookListData) this.items.get(position);
        String string;
        final String title = itemData.getTitle();
        final String statusTitle = itemData.getLabel();
        Map<String, Object> property = itemData.getAttributes();
        StringBuilder statusBuilder = new StringBuilder();
        StringBuilder statusTextBuilder = new StringBuilder();
        // An entry with no title hides the tag row; otherwise the title is wrapped in the two
        // bracket characters appended around it.
        if (EpubTextUtils.isNullOrEmpty(title)) {
            holder.tagView.setVisibility(View.GONE);
        } else {
            statusBuilder.append("\u300c");
            statusBuilder.append(title);
            statusBuilder.append("\u300d");
            holder.tagView.setVisibility(View.VISIBLE);
        }
        // Each filter group reads an Integer mask stored under its enum class name. The key may be
        // absent, so the value may be null, and whether a null mask counts is decided by hasBits.
        Integer readFilterFlag = (Integer) property.get(BookFilterDialog.ReadStatus.class.getName());
        if (BookFilterDialog.ReadStatus.hasBits(readFilterFlag)) {
            List<BookFilterDialog.ReadStatus> readFilterList = BookFilterDialog.ReadStatus.filterByMask(readFilterFlag);
            // " | " goes only between groups: the first group that writes text gets no leading
            // separator. For example, read labels R1 and R2 followed by download label D1 give
            // "R1<sep>R2 | D1".
            if (statusTextBuilder.length() > 0) {
                statusTextBuilder.append(" | ");
            }
            Iterator readIterator = readFilterList.iterator();
            while (readIterator.hasNext()) {
                BookFilterDialog.ReadStatus status = (BookFilterDialog.ReadStatus) readIterator.next();
                // indexOf returns the first match, so every label except the list's first element
                // is preceded by LIST_SEPARATOR.
                if (readFilterList.indexOf(status) != 0) {
                    statusTextBuilder.append(AppStrings.LIST_SEPARATOR);
                }
                statusTextBuilder.append(context.getString(status.getLabelResId()));
            }
        }

        Integer downloadFilterFlag = (Integer) property.get(BookFilterDialog.DownloadStatus.class.getName());
        if (BookFilterDialog.DownloadStatus.hasBits(downloadFilterFlag)) {
            List<BookFilterDialog.DownloadStatus> downloadFilterList = BookFilterDialog.DownloadStatus.filterByMask(downloadFilterFlag);
            if (statusTextBuilder.length() > 0) {
                statusTextBuilder.append(" | ");
            }
            Iterator downloadIterator = downloadFilterList.iterator();
            while (downloadIterator.hasNext()) {
                BookFilterDialog.DownloadStatus status2 = (BookFilterDialog.DownloadStatus) downloadIterator.next();
                if (downloadFilterList.indexOf(status2) != 0) {
                    statusTextBuilder.append(AppStrings.LIST_SEPARATOR);
                }
                statusTextBuilder.append(context.getString(status2.getLabelResId()));
            }
        }

        Integer genreFilterFlag = (Integer) property.get(BookFilterDialog.Genre.class.getName());
        if (BookFilterDialog.Genre.hasBits(genreFilterFlag)) {
            List<BookFilterDialog.Genre> genreFilterList = BookFilterDialog.Genre.filterByMask(genreFilterFlag);
            if (statusTextBuilder.length() > 0) {
                statusTextBuilder.append(" | ");
            }
            Iterator genreIterator = genreFilterList.iterator();
            while (genreIterator.hasNext()) {
                BookFilterDialog.Genre status3 = (BookFilterDialog.Genre) genreIterator.next();
                if (genreFilterList.indexOf(status3) != 0) {
                    statusTextBuilder.append(AppStrings.LIST_SEPARATOR);
                }
                statusTextBuilder.append(context.getString(status3.getLabelResId()));
            }
        }

        Integer shelfFilterFlag = (Integer) property.get(BookFilterDialog.ShelfStatus.class.getName());
        if (BookFilterDialog.ShelfStatus.hasBits(shelfFilterFlag)) {
            List<BookFilterDialog.ShelfStatus> shelfFilterList = BookFilterDialog.ShelfStatus.filterByMask(shelfFilterFlag);
            if (statusTextBuilder.length() > 0) {
                statusTextBuilder.append(" | ");
            }
            Iterator shelfIterator = shelfFilterList.iterator();
            while (shelfIterator.hasNext()) {
                BookFilterDialog.ShelfStatus status4 = (BookFilterDialog.ShelfStatus) shelfIterator.next();
                if (shelfFilterList.indexOf(status4) != 0) {
                    statusTextBuilder.append(AppStrings.LIST_SEPARATOR);
                }
                statusTextBuilder.append(context.getString(status4.getLabelResId()));
            }
        }

        Integer deadlineFilterFlag = (Integer) property.get(BookFilterDialog.DeadlineStatus.class.getName());
        if (BookFilterDialog.DeadlineStatus.hasBits(deadlineFilterFlag)) {
            List<BookFilterDialog.DeadlineStatus> deadlineFilterList = BookFilterDialog.DeadlineStatus.filterByMask(deadlineFilterFlag);
            if (statusTextBuilder.length() > 0) {
                statusTextBuilder.append(" | ");
            }
            Iterator deadlineIterator = deadlineFilterList.iterator();
            while (deadlineIterator.hasNext()) {
                BookFilterDialog.DeadlineStatus status5 = (BookFilterDialog.DeadlineStatus) deadlineIterator.next();
                if (deadlineFilterList.indexOf(status5) != 0) {
                    statusTextBuilder.append(AppStrings.LIST_SEPARATOR);
                }
                statusTextBuilder.append(context.getString(status5.getLabelResId()));
            }
        }

        Integer evaluationFilterFlag = (Integer) property.get(BookFilterDialog.EvaluationStatus.class.getName());
        if (BookFilterDialog.EvaluationStatus.hasBits(evaluationFilterFlag)) {
            // The evaluation group differs from the others. Its labels are collected first, joined
            // with LIST_SEPARATOR, and inserted into the title_evalution format string.
            ArrayList<String> evaluationFilterUI = new ArrayList();
            List<BookFilterDialog.EvaluationStatus> evaluationFilterList = BookFilterDialog.EvaluationStatus.filterByMask(evaluationFilterFlag);
            if (statusTextBuilder.length() > 0) {
                statusTextBuilder.append(" | ");
            }
            Iterator evaluationIterator = evaluationFilterList.iterator();
            while (evaluationIterator.hasNext()) {
                BookFilterDialog.EvaluationStatus status6 = (BookFilterDialog.EvaluationStatus) evaluationIterator.next();
                // MY_EVALUATION_ZONE shows the has_my_evaluation text, and every other value shows
                // its star number. Stars 4 and 5 therefore become "4<sep>5" inside the template.
                if (status6 == BookFilterDialog.EvaluationStatus.MY_EVALUATION_ZONE) {
                    evaluationFilterUI.add(context.getResources().getString(R.string.has_my_evaluation));
                } else {
                    evaluationFilterUI.add(String.valueOf(status6.getStarValue()));
                }
            }
            statusTextBuilder.append(String.format(context.getResources().getString(R.string.title_evalution), new Object[]{EpubTextUtils.joinStrings(evaluationFilterUI.toArray(new String[0]), AppStrings.LIST_SEPARATOR)}));
        }

        Integer bookTypeFilterFlag = (Integer) property.get(BookFilterDialog.BookType.class.getName());
        if (BookFilterDialog.BookType.hasBits(bookTypeFilterFlag)) {
            List<BookFilterDialog.BookType> bookTypeFilterList = BookFilterDialog.BookType.filterByMask(bookTypeFilterFlag);
            if (statusTextBuilder.length() > 0) {
                statusTextBuilder.append(" | ");
            }
            Iterator bookTypeIterator = bookTypeFilterList.iterator();
            while (bookTypeIterator.hasNext()) {
                BookFilterDialog.BookType status7 = (BookFilterDialog.BookType) bookTypeIterator.next();
                if (bookTypeFilterList.indexOf(status7) != 0) {
                    statusTextBuilder.append(AppStrings.LIST_SEPARATOR);
                }
                statusTextBuilder.append(context.getString(status7.getLabelResId()));
            }
        }
        // An empty label hides the title view, though its text is still set below.
        if (EpubTextUtils.isNullOrEmpty(statusTitle)) {
            holder.titleView.setVisibility(View.GONE);
        } else {
            holder.titleView.setVisibility(View.VISIBLE);
        }
        // The detail view is hidden when no group added any text.
        if (EpubTextUtils.isNullOrEmpty(statusTextBuilder.toString())) {
            holder.detailView.setVisibility(View.GONE);
        } else {
            holder.detailView.setVisibility(View.VISIBLE);
        }

        // Chooses the icon and the label passed to the edit popup. A SHORTCUT entry gets
        // cache_shelf; PINNING, NONE and any other total get end_shelf. Any total other than 2 or
        // 1 shows the fn0021 icon.
        if (PinMode.PINNING.getValue() == itemData.getTotal()) {
            holder.pinView.setImageResource(R.drawable.fn0022);
            string = context.getString(R.string.end_shelf);
        } else if (PinMode.SHORTCUT.getValue() == itemData.getTotal()) {
            holder.pinView.setImageResource(R.drawable.fn0023);
            string = context.getString(R.string.cache_shelf);
        } else {
            holder.pinView.setImageResource(R.drawable.fn0021);
            string = context.getString(R.string.end_shelf);
        }
        holder.titleView.setText(statusTitle);
        holder.tagView.setText(statusBuilder.toString());
        holder.detailView.setText(statusTextBuilder.toString());
        // New listeners are made on every bind so that a recycled row acts on its current entry
        // and holder, not on the one it showed before.
        holder.itemView.setOnClickListener(new ShelfItemClickListener(this, itemData));
        holder.pinView.setOnClickListener(new MyBookClickListener(this, itemData, holder));
        holder.moreView.setOnClickListener(new MyBookTitleClickListener(this, string, itemData, holder));
    }

    /**
     * clickView is not read; the entry is forwarded as is.
     */
    private void notifyItemSelected(MyBookListData itemData, View clickView) {
        this.listener.onItemSelected(itemData);
    }

    // Toggles pinning for plain items; shortcut items open the rename dialog instead.
    private void togglePin(MyBookListData itemData, ItemViewHolder holder, View clickView) {
        // A total other than SHORTCUT toggles: 0 becomes 2, and 2 or any other value becomes 0.
        // SHORTCUT (1) falls through to the rename prompt below.
        int shortcutStatus = PinMode.SHORTCUT.getValue();
        int itemId = itemData.getTotal();
        if (shortcutStatus != itemId) {
            int noneStatus = PinMode.NONE.getValue();
            int itemId2 = itemData.getTotal();
            if (noneStatus != itemId2) {
                itemData.setTotal(PinMode.NONE.getValue());
                holder.pinView.setImageResource(R.drawable.fn0021);
            } else {
                itemData.setTotal(PinMode.PINNING.getValue());
                holder.pinView.setImageResource(R.drawable.fn0022);
            }
            // The icon is updated directly on the holder without notifyItemChanged. Only the new
            // total is persisted, keyed by the entry's position.
            this.store.updateStatus(itemData.getPosition(), itemData.getTotal());
            return;
        }
        // The rename prompt is prefilled with the current label and capped at 100 characters.
        // TitleInputListener handles its confirm and cancel.
        PromptDialog dialog = new PromptDialog(this.context);
        dialog.setTitle(R.string.lable_edit_shortcut);
        dialog.setMessage(R.string.short_cut);
        dialog.setInputText(itemData.getLabel());
        dialog.setMaxLength(100);
        dialog.setListener(new TitleInputListener(this, dialog, itemData, holder));
        dialog.show();
    }

    /**
     * DELETE removes the entry. Every other action toggles the shortcut: a non-shortcut entry gets
     * an add prompt, and a shortcut entry has its shortcut removed.
     */
    private void applyEditAction(MyBookListData itemData, ItemViewHolder holder, ItemActionPopup.Action action) {
        boolean removeShortcut = false;
        if (ItemActionPopup.Action.DELETE == action) {
            // The store row, then the list entry, are removed before notifyItemRemoved, because
            // RecyclerView expects its data to change before it is notified.
            this.store.deleteById(itemData.getPosition());
            this.items.remove(itemData);
            notifyItemRemoved(holder.getAdapterPosition());
            ActionListener actionListener = this.listener;
            // removeShortcut reports whether the deleted entry was a shortcut (total 1).
            if (PinMode.SHORTCUT.getValue() == itemData.getTotal()) {
                removeShortcut = true;
            }
            actionListener.onDataChanged(removeShortcut, true);
        } else {
            int currentStatus = PinMode.SHORTCUT.getValue();
            int itemId = itemData.getTotal();
            if (currentStatus != itemId) {
                // When hasEnoughShortcuts is true, a notice is shown instead of the add prompt.
                // Its positive button is hidden, so only the cancel button, handled by
                // ViewClickRelay, can be pressed.
                if (this.store.hasEnoughShortcuts()) {
                    new InputDialog.Builder(this.context).setTitleVisible(true).setTitle(R.string.titleShortcutFull).setMessage(R.string.messageShortcutFull).setPositiveVisible(false).setPositiveButton(R.string.confirm, null).setNegativeButton(R.string.cancel, new ViewClickRelay()).create().show();
                    return;
                }
                // The add prompt starts empty with a hint, is capped at 100 characters, and is
                // handled by ShortcutInputListener.
                PromptDialog dialog = new PromptDialog(this.context);
                dialog.setTitle(R.string.lable_add_shortcut);
                dialog.setMessage(R.string.short_cut);
                dialog.setInputHint(R.string.lable_shortcut);
                dialog.setMaxLength(100);
                dialog.setListener(new ShortcutInputListener(this, dialog, itemData, holder));
                dialog.show();
                return;
            }
            // Removing a shortcut clears the label to "" and sets the total to NONE, both in the
            // store and on the entry. Even an entry that was PINNING before becoming a shortcut
            // comes back as NONE.
            this.store.updateShortcut(itemData.getPosition(), "", PinMode.NONE.getValue());
            itemData.setLabel("");
            itemData.setTotal(PinMode.NONE.getValue());
            // The adapter is passed as the payload, which makes this a partial change for the row.
            notifyItemChanged(holder.getAdapterPosition(), this);
            this.listener.onDataChanged(true, false);
        }
    }

    /**
     * anchorView is not read; the popup is always placed at the row's more view. editLabel is the
     * end_shelf or cache_shelf text chosen at bind time.
     */
    private void showEditDialog(String editLabel, MyBookListData itemData, ItemViewHolder holder, View anchorView) {
        ItemActionPopup itemActionPopup = new ItemActionPopup(this.context);
        itemActionPopup.setLabel(editLabel);
        itemActionPopup.setListener(new EventForwarder(this, itemData, holder));
        itemActionPopup.showAt(holder.moreView);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Looks up the row's five views once, when the holder is created; the ids are those of the
     * generate_string_res layout.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView moreView;
        ImageView pinView;
        TextView detailView;
        TextView tagView;
        TextView titleView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.item_title);
            this.tagView = (TextView) itemView.findViewById(R.id.item_tag);
            this.detailView = (TextView) itemView.findViewById(R.id.item_detail);
            this.pinView = (ImageView) itemView.findViewById(R.id.item_pin);
            this.moreView = (ImageView) itemView.findViewById(R.id.more);
        }
    }

    /**
     * Same path as handleItemClick.
     */
    public static void onItemClick(ShortcutAdapter adapter, MyBookListData itemData, View view) {
        adapter.notifyItemSelected(itemData, view);
    }

    /**
     * The full-shortcut notice's button only closes the notice.
     */
    public static void handleClick(View view) {
    }

    /**
     * Same path as handlePinClick.
     */
    public static void onPinClick(ShortcutAdapter adapter, MyBookListData itemData, ItemViewHolder holder, View view) {
        adapter.togglePin(itemData, holder, view);
    }

    /**
     * Same path as handleMoreClick.
     */
    public static void onEditClick(ShortcutAdapter adapter, String editLabel, MyBookListData itemData, ItemViewHolder holder, View view) {
        adapter.showEditDialog(editLabel, itemData, holder, view);
    }
}
