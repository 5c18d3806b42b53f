/*
 * A bottom sheet where the user picks library filter conditions from seven checkbox groups and may
 * type a search word. Each group is a nested enum whose constants each own one bit. A checked box
 * ORs its bit into an Integer mask, and the mask is stored in selectedFilters under that enum's
 * class name. The constructor copies the caller's masks, tags the boxes and attaches listeners,
 * sets up the search field, and then re-checks the boxes from the masks. After that, box toggles,
 * text edits and touches keep the apply button's enabled state in step. The search button closes
 * the sheet and hands the map, the search word and readable labels to FilterListener.
 */
package jp.galnorex.kreader.android.epub.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;

import app.book.storage.DrawableTouchListener;
import app.dialog.FilterWidgetClick;
import app.db.SearchHistoryDao;
import util001.framework.init.AppStrings;

/**
 * The dialog is the OnCheckedChangeListener for every filter box, so all toggles go through
 * onCheckedChanged, which sets the box's background alpha and then updates the mask.
 */
public class BookFilterDialog extends BaseBottomSheetDialog implements CompoundButton.OnCheckedChangeListener {

    /**
     * The filter container and the scroll view each get a touch listener, and updateApplyButton
     * moves focus to them so focus leaves the search field.
     */
    private final LinearLayout filterContainer;
    private final NestedScrollView scrollView;
    /**
     * Used only to hide the soft keyboard in updateApplyButton. The search field's touch handler
     * fetches its own instance to show the keyboard.
     */
    private final InputMethodManager inputMethodManager;

    /**
     * Every box below gets its enum constant's flag bit as an Integer tag in bindCheckBoxTags.
     * updateFilterBits reads that tag back, so a box without it would fail the Integer cast.
     */
    private CheckBox unreadBox;
    private CheckBox readingBox;
    private CheckBox readFinishedBox;
    private CheckBox notDownloadedBox;
    private CheckBox downloadedBox;
    private CheckBox updateBox;
    private CheckBox mangaBox;
    private CheckBox practicalBox;
    private CheckBox literatureBox;
    private CheckBox lightNovelBox;
    private CheckBox inShelfBox;
    private CheckBox notInShelfBox;
    private CheckBox notDateBox;
    private CheckBox beforeDeadlineBox;
    private CheckBox expirationBox;
    private CheckBox fiveStarBox;
    private CheckBox fourStarBox;
    private CheckBox threeStarBox;
    private CheckBox twoStarBox;
    private CheckBox oneStarBox;
    private CheckBox zeroStarBox;
    private CheckBox normalBookBox;
    private CheckBox subscriptionBox;
    private CheckBox ticketBox;
    private CheckBox nicoBox;
    private CheckBox kindleBox;
    private CheckBox twitterBox;

    /**
     * The search word is null or non-empty text once the text watcher or the done action has run.
     * The search click turns a blank value into an empty string before passing it on.
     */
    private String searchWord;
    private EditText searchEditText;
    /**
     * Must be set before the search button is tapped, since its click handler calls this listener
     * without a null check.
     */
    private FilterListener filterListener;
    private TextView applyButton;
    private TextView searchButton;
    Context appContext;
    /**
     * Recomputed from hasSelectedFilters after restoring the boxes and after every toggle.
     */
    private boolean hasFilters = false;
    /**
     * Keys are enum class names from Class.getName, such as the nested name ending in $ReadStatus.
     * Values are Integer bit masks. updateFilterBits removes a key when its mask drops to zero, so
     * masks it writes are never zero. Entries copied from initialFilters are kept exactly as
     * given.
     */
    private final Map selectedFilters = new HashMap();
    private CheckBox newLiteraryBox;
    private CheckBox newBookBox;
    private CheckBox gameBox;
    private CheckBox paintingsBox;
    private CheckBox photoCollectionBox;
    /**
     * Handed unchanged to BookListDialog in showPicker. It stays null if setFilterCondition was
     * never called.
     */
    private SearchHistoryDao filterCondition;

    /**
     * Builds the sheet from the filters layout, then restores the caller's state. initialFilters
     * uses the same class-name-to-mask shape as selectedFilters, and currentSearchWord refills the
     * search field.
     */
    public BookFilterDialog(Context context, FragmentManager fragmentManager, Map initialFilters, String currentSearchWord) {
        super(context, fragmentManager, R.layout.library_bookshelf_bottom_sheet_filters, true);
        appContext = context;
        // A null map leaves selectedFilters empty, so every group starts unchecked.
        if (initialFilters != null) {
            selectedFilters.clear();
            selectedFilters.putAll(initialFilters);
        }
        searchWord = currentSearchWord;
        filterContainer = (LinearLayout) contentView.findViewById(R.id.filter_bottom_sheet_container);
        scrollView = contentView.findViewById(R.id.filter_scroll_view);
        searchEditText = contentView.findViewById(R.id.filter_search_edit_text);
        // "input_method" is the value of Context.INPUT_METHOD_SERVICE, so this returns the
        // InputMethodManager.
        inputMethodManager = (InputMethodManager) appContext.getSystemService("input_method");
        // In this build the five genre boxes are hidden but stay in the layout. bindCheckBoxTags
        // still finds, tags and listens to them, and restoreCheckedState can still check them from
        // a saved mask.
        if (BuildVariant.isTwBuild()) {
            newLiteraryBox = contentView.findViewById(R.id.filter_new_literary);
            newLiteraryBox.setVisibility(View.GONE);
            newBookBox = contentView.findViewById(R.id.filter_new_book);
            newBookBox.setVisibility(View.GONE);
            gameBox = contentView.findViewById(R.id.filter_game_book);
            gameBox.setVisibility(View.GONE);
            paintingsBox = contentView.findViewById(R.id.filter_paintings_book);
            paintingsBox.setVisibility(View.GONE);
            photoCollectionBox = contentView.findViewById(R.id.filter_photo_collection_book);
            photoCollectionBox.setVisibility(View.GONE);
        }
        // Hides the book-type section in this build. restoreCheckedState also hides the same views
        // in every build except the one isBwBuild accepts.
        if (BuildVariant.isThBuild()) {
            contentView.findViewById(R.id.filter_type_group).setVisibility(View.GONE);
            ((TextView) contentView.findViewById(R.id.main_shelf_sort_label)).setVisibility(View.GONE);
            ((CustomLinearLayout) contentView.findViewById(R.id.filter_type_checkbox_group)).setVisibility(View.GONE);
        }
        // The order matters. The tags and listeners must exist before restoreCheckedState calls
        // setChecked, so each restored box also updates its mask. The text watcher must be
        // attached before restoreCheckedState sets the search text, so the stored word passes
        // through afterTextChanged.
        bindCheckBoxTags();
        setupSearchField();
        restoreCheckedState();
    }

    /**
     * A static entry point to the private showPicker, taking the dialog as its first argument.
     */
    public static void launchPicker(BookFilterDialog dialog, View view) {
        dialog.showPicker(view);
    }

    /**
     * Appends display strings for the current masks to labels in a fixed order: read, download,
     * genre, shelf, deadline, evaluation, book type. Within a group the order follows that enum's
     * allValues list, not the order in which boxes were checked. For example, a ReadStatus mask of
     * 5 adds the labels for UNREAD and then READ_FINISHED.
     */
    private void collectFilterLabels(List labels) {
        Iterator var2;
        // hasBits treats a missing key as 0, so groups with no entry add nothing. filterByMask
        // also accepts the null value.
        if (ReadStatus.hasBits((Integer) selectedFilters.get(ReadStatus.class.getName()))) {
            var2 = ReadStatus.filterByMask((Integer) selectedFilters.get(ReadStatus.class.getName())).iterator();

            while (var2.hasNext()) {
                ReadStatus subName = (ReadStatus) var2.next();
                labels.add(getString(subName.getLabelResId()));
            }
        }

        if (DownloadStatus.hasBits((Integer) selectedFilters.get(DownloadStatus.class.getName()))) {
            var2 = DownloadStatus.filterByMask((Integer) selectedFilters.get(DownloadStatus.class.getName())).iterator();

            while (var2.hasNext()) {
                DownloadStatus subName = (DownloadStatus) var2.next();
                labels.add(getString(subName.getLabelResId()));
            }
        }

        if (Genre.hasBits((Integer) selectedFilters.get(Genre.class.getName()))) {
            var2 = Genre.filterByMask((Integer) selectedFilters.get(Genre.class.getName())).iterator();

            while (var2.hasNext()) {
                Genre subName = (Genre) var2.next();
                labels.add(getString(subName.getLabelResId()));
            }
        }

        if (ShelfStatus.hasBits((Integer) selectedFilters.get(ShelfStatus.class.getName()))) {
            var2 = ShelfStatus.filterByMask((Integer) selectedFilters.get(ShelfStatus.class.getName())).iterator();

            while (var2.hasNext()) {
                ShelfStatus subName = (ShelfStatus) var2.next();
                labels.add(getString(subName.getLabelResId()));
            }
        }

        if (DeadlineStatus.hasBits((Integer) selectedFilters.get(DeadlineStatus.class.getName()))) {
            var2 = DeadlineStatus.filterByMask((Integer) selectedFilters.get(DeadlineStatus.class.getName())).iterator();

            while (var2.hasNext()) {
                DeadlineStatus subName = (DeadlineStatus) var2.next();
                labels.add(getString(subName.getLabelResId()));
            }
        }

        // Ratings produce one combined label instead of one per box. The star numbers are joined
        // with AppStrings.LIST_SEPARATOR and inserted into the filter_evaluation_tag format.
        if (EvaluationStatus.hasBits((Integer) selectedFilters.get(EvaluationStatus.class.getName()))) {
            List levelLabels = new ArrayList();
            // For example, a mask of 37 (1 | 4 | 32) gives FIVE, THREE and ZONE in that order, so
            // levelLabels becomes "5", "3" and the filter_evaluation_not text.
            List evaluationStatuses = EvaluationStatus.filterByMask((Integer) selectedFilters.get(EvaluationStatus.class.getName()));

            for (int i = 0; i < evaluationStatuses.size(); ++i) {
                // The zero-star constant shows a text from resources instead of the digit 0.
                if (evaluationStatuses.get(i) == EvaluationStatus.MY_EVALUATION_ZONE) {
                    levelLabels.add(appContext.getResources().getString(R.string.filter_evaluation_not));
                } else {
                    levelLabels.add(String.valueOf(((EvaluationStatus) evaluationStatuses.get(i)).getStarValue()));
                }
            }

            // All selected ratings are joined into a single label
            labels.add(String.format(appContext.getResources().getString(R.string.filter_evaluation_tag), new Object[] {EpubTextUtils.joinStrings((String[]) levelLabels.toArray(new String[0]), AppStrings.LIST_SEPARATOR)}));
        }

        if (BookType.hasBits((Integer) selectedFilters.get(BookType.class.getName()))) {
            var2 = BookType.filterByMask((Integer) selectedFilters.get(BookType.class.getName())).iterator();

            while (var2.hasNext()) {
                BookType subName = (BookType) var2.next();
                labels.add(getString(subName.getLabelResId()));
            }
        }

    }

    /**
     * Runs on every checkbox change and on every touch of the container or scroll view. It hides
     * the keyboard, moves focus away, and makes the search field non-focusable until
     * handleTextTouch or restoreCheckedState makes it focusable again. It then enables apply
     * when a filter is selected or the search word is non-empty.
     */
    private void updateApplyButton() {
        // Hiding the keyboard and moving focus to the container and then the scroll view takes
        // focus out of the search field. Making the field non-focusable keeps it from taking focus
        // back until it is touched again.
        inputMethodManager.hideSoftInputFromWindow(filterContainer.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        filterContainer.requestFocus();
        inputMethodManager.hideSoftInputFromWindow(scrollView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        scrollView.requestFocus();
        searchEditText.setFocusable(false);
        // When a box changes, this runs before onFilterToggled updates the map, so it sees the
        // previous masks. onFilterToggled then repeats the enable check on the new state.
        if (hasSelectedFilters()) {
            applyButton.setEnabled(true);
            applyButton.setTextColor(appContext.getResources().getColor(R.color.color_ff333333));
        } else {
            if (EpubTextUtils.isNullOrEmpty(searchWord)) {
                applyButton.setEnabled(false);
                applyButton.setTextColor(appContext.getResources().getColor(R.color.color_CCCCCC));
            } else {
                applyButton.setEnabled(true);
                applyButton.setTextColor(appContext.getResources().getColor(R.color.color_ff333333));
            }
        }
    }

    /**
     * Connects each box to its flag bit. The view id picks the box, and the tag holds the bit that
     * updateFilterBits ORs into or clears from that group's mask.
     */
    private void bindCheckBoxTags() {
        unreadBox = (CheckBox) contentView.findViewById(R.id.filter_not_read);
        unreadBox.setTag(Integer.valueOf(ReadStatus.UNREAD.getFlagBit()));
        readingBox = (CheckBox) contentView.findViewById(R.id.filter_reading);
        readingBox.setTag(Integer.valueOf(ReadStatus.READING.getFlagBit()));
        readFinishedBox = (CheckBox) contentView.findViewById(R.id.filter_read_finished);
        readFinishedBox.setTag(Integer.valueOf(ReadStatus.READ_FINISHED.getFlagBit()));
        notDownloadedBox = (CheckBox) contentView.findViewById(R.id.filter_not_download);
        notDownloadedBox.setTag(Integer.valueOf(DownloadStatus.NOT_DOWNLOADED.getFlagBit()));
        downloadedBox = (CheckBox) contentView.findViewById(R.id.filter_downloaded);
        downloadedBox.setTag(Integer.valueOf(DownloadStatus.DOWNLOADED.getFlagBit()));
        updateBox = (CheckBox) contentView.findViewById(R.id.filter_update);
        updateBox.setTag(Integer.valueOf(DownloadStatus.UPDATE.getFlagBit()));
        mangaBox = (CheckBox) contentView.findViewById(R.id.filter_manga);
        mangaBox.setTag(Integer.valueOf(Genre.MANGA.getFlagBit()));
        practicalBox = (CheckBox) contentView.findViewById(R.id.filter_practical);
        practicalBox.setTag(Integer.valueOf(Genre.PRACTICAL.getFlagBit()));
        literatureBox = (CheckBox) contentView.findViewById(R.id.filter_literature_and_novel);
        literatureBox.setTag(Integer.valueOf(Genre.LITERATURE_AND_NOVEL.getFlagBit()));
        lightNovelBox = (CheckBox) contentView.findViewById(R.id.filter_light_novel);
        lightNovelBox.setTag(Integer.valueOf(Genre.LIGHT_NOVEL.getFlagBit()));
        // This lookup repeats the one the constructor does in the TW build and assigns the same
        // view again, so the field is set in every build.
        newBookBox = (CheckBox) contentView.findViewById(R.id.filter_new_book);
        newBookBox.setTag(Integer.valueOf(Genre.NEW_BOOK.getFlagBit()));
        photoCollectionBox = (CheckBox) contentView.findViewById(R.id.filter_photo_collection_book);
        photoCollectionBox.setTag(Integer.valueOf(Genre.PHOTOGRAPH_COLLECTION.getFlagBit()));
        newLiteraryBox = (CheckBox) contentView.findViewById(R.id.filter_new_literary);
        newLiteraryBox.setTag(Integer.valueOf(Genre.NEW_LITERARY.getFlagBit()));
        gameBox = (CheckBox) contentView.findViewById(R.id.filter_game_book);
        gameBox.setTag(Integer.valueOf(Genre.GAME.getFlagBit()));
        paintingsBox = (CheckBox) contentView.findViewById(R.id.filter_paintings_book);
        paintingsBox.setTag(Integer.valueOf(Genre.PAINTINGS.getFlagBit()));
        inShelfBox = (CheckBox) contentView.findViewById(R.id.filter_in_shelf);
        inShelfBox.setTag(Integer.valueOf(ShelfStatus.IN_SHELF.getFlagBit()));
        notInShelfBox = (CheckBox) contentView.findViewById(R.id.filter_not_in_shelf);
        notInShelfBox.setTag(Integer.valueOf(ShelfStatus.NOT_IN_SHELF.getFlagBit()));
        notDateBox = (CheckBox) contentView.findViewById(R.id.filter_not_date);
        notDateBox.setTag(Integer.valueOf(DeadlineStatus.NOT_DATE.getFlagBit()));
        beforeDeadlineBox = (CheckBox) contentView.findViewById(R.id.filter_before_deadline);
        beforeDeadlineBox.setTag(Integer.valueOf(DeadlineStatus.BEFORE_DEADLINE.getFlagBit()));
        expirationBox = (CheckBox) contentView.findViewById(R.id.filter_expiration);
        expirationBox.setTag(Integer.valueOf(DeadlineStatus.EXPIRATION.getFlagBit()));
        fiveStarBox = (CheckBox) contentView.findViewById(R.id.filter_five_star);
        fiveStarBox.setTag(Integer.valueOf(EvaluationStatus.MY_EVALUATION_FIVE.getFlagBit()));
        fourStarBox = (CheckBox) contentView.findViewById(R.id.filter_four_star);
        fourStarBox.setTag(Integer.valueOf(EvaluationStatus.MY_EVALUATION_FOUR.getFlagBit()));
        threeStarBox = (CheckBox) contentView.findViewById(R.id.filter_three_star);
        threeStarBox.setTag(Integer.valueOf(EvaluationStatus.MY_EVALUATION_THREE.getFlagBit()));
        twoStarBox = (CheckBox) contentView.findViewById(R.id.filter_two_star);
        twoStarBox.setTag(Integer.valueOf(EvaluationStatus.MY_EVALUATION_TWO.getFlagBit()));
        oneStarBox = (CheckBox) contentView.findViewById(R.id.filter_one_star);
        oneStarBox.setTag(Integer.valueOf(EvaluationStatus.MY_EVALUATION_ONE.getFlagBit()));
        zeroStarBox = (CheckBox) contentView.findViewById(R.id.filter_zero_star);
        zeroStarBox.setTag(Integer.valueOf(EvaluationStatus.MY_EVALUATION_ZONE.getFlagBit()));
        normalBookBox = (CheckBox) contentView.findViewById(R.id.filter_normal_book);
        normalBookBox.setTag(Integer.valueOf(BookType.NORMAL_BOOK.getFlagBit()));
        subscriptionBox = (CheckBox) contentView.findViewById(R.id.filter_subscription_book);
        subscriptionBox.setTag(Integer.valueOf(BookType.SUBSCRIPTION_BOOK.getFlagBit()));
        ticketBox = (CheckBox) contentView.findViewById(R.id.filter_ticket_book);
        ticketBox.setTag(Integer.valueOf(BookType.TICKET_BOOK.getFlagBit()));
        nicoBox = (CheckBox) contentView.findViewById(R.id.filter_nico_book);
        nicoBox.setTag(Integer.valueOf(BookType.NICO_BOOK.getFlagBit()));
        kindleBox = (CheckBox) contentView.findViewById(R.id.filter_kindle_book);
        kindleBox.setTag(Integer.valueOf(BookType.KINDLE_BOOK.getFlagBit()));
        twitterBox = (CheckBox) contentView.findViewById(R.id.filter_twitter_book);
        twitterBox.setTag(Integer.valueOf(BookType.TWITTER_BOOK.getFlagBit()));
        // Listeners are attached only after every tag is set, so any callback can read a tag.
        unreadBox.setOnCheckedChangeListener(this);
        readingBox.setOnCheckedChangeListener(this);
        readFinishedBox.setOnCheckedChangeListener(this);
        notDownloadedBox.setOnCheckedChangeListener(this);
        downloadedBox.setOnCheckedChangeListener(this);
        updateBox.setOnCheckedChangeListener(this);
        mangaBox.setOnCheckedChangeListener(this);
        practicalBox.setOnCheckedChangeListener(this);
        literatureBox.setOnCheckedChangeListener(this);
        lightNovelBox.setOnCheckedChangeListener(this);
        newBookBox.setOnCheckedChangeListener(this);
        photoCollectionBox.setOnCheckedChangeListener(this);
        newLiteraryBox.setOnCheckedChangeListener(this);
        gameBox.setOnCheckedChangeListener(this);
        paintingsBox.setOnCheckedChangeListener(this);
        inShelfBox.setOnCheckedChangeListener(this);
        notInShelfBox.setOnCheckedChangeListener(this);
        notDateBox.setOnCheckedChangeListener(this);
        beforeDeadlineBox.setOnCheckedChangeListener(this);
        expirationBox.setOnCheckedChangeListener(this);
        fiveStarBox.setOnCheckedChangeListener(this);
        fourStarBox.setOnCheckedChangeListener(this);
        threeStarBox.setOnCheckedChangeListener(this);
        twoStarBox.setOnCheckedChangeListener(this);
        oneStarBox.setOnCheckedChangeListener(this);
        zeroStarBox.setOnCheckedChangeListener(this);
        normalBookBox.setOnCheckedChangeListener(this);
        subscriptionBox.setOnCheckedChangeListener(this);
        ticketBox.setOnCheckedChangeListener(this);
        nicoBox.setOnCheckedChangeListener(this);
        kindleBox.setOnCheckedChangeListener(this);
        twitterBox.setOnCheckedChangeListener(this);
    }

    /**
     * Opens a BookListDialog built from filterCondition. Its selections go back through a
     * BookEventBridge that wraps this dialog.
     */
    private void showPicker(View view) {
        BookListDialog bookListDialog = new BookListDialog(appContext, getFragmentManager(), filterCondition);
        bookListDialog.setSelectionListener(new BookEventBridge(this));
        bookListDialog.showSheet();
    }

    /**
     * Sets the spacing of each checkbox group and the book-type visibility, attaches the touch
     * listeners, and refills the search text. It then checks the boxes named by each stored mask
     * and sets the initial apply-button state and focus. It reads applyButton, which onBindView
     * assigns, so onBindView must have run before the constructor reaches this method.
     */
    private void restoreCheckedState() {
        CustomLinearLayout readTypeGroup = (CustomLinearLayout) contentView.findViewById(R.id.filter_read_type_group);
        readTypeGroup.setHorizontalSpace(8);
        readTypeGroup.setVerticalSpace(8);
        CustomLinearLayout downloadTypeGroup = (CustomLinearLayout) contentView.findViewById(R.id.filter_download_type_group);
        downloadTypeGroup.setHorizontalSpace(8);
        downloadTypeGroup.setVerticalSpace(8);
        CustomLinearLayout genreTypeGroup = (CustomLinearLayout) contentView.findViewById(R.id.filter_genre_type_group);
        genreTypeGroup.setHorizontalSpace(8);
        genreTypeGroup.setVerticalSpace(8);
        CustomLinearLayout shelfTypeGroup = (CustomLinearLayout) contentView.findViewById(R.id.filter_shelf_type_group);
        shelfTypeGroup.setHorizontalSpace(8);
        shelfTypeGroup.setVerticalSpace(8);
        CustomLinearLayout deadlineTypeGroup = (CustomLinearLayout) contentView.findViewById(R.id.filter_deadline_type_group);
        deadlineTypeGroup.setHorizontalSpace(8);
        deadlineTypeGroup.setVerticalSpace(8);
        CustomLinearLayout evaluationTypeGroup = (CustomLinearLayout) contentView.findViewById(R.id.filter_evaluation_type_group);
        evaluationTypeGroup.setHorizontalSpace(8);
        evaluationTypeGroup.setVerticalSpace(8);
        CustomLinearLayout bookTypeGroup = (CustomLinearLayout) contentView.findViewById(R.id.filter_type_checkbox_group);
        // The book-type group is shown only when isBwBuild is true. Otherwise its group, label and
        // checkbox group are hidden.
        if (BuildVariant.isBwBuild()) {
            bookTypeGroup.setHorizontalSpace(8);
            bookTypeGroup.setVerticalSpace(8);
        } else {
            contentView.findViewById(R.id.filter_type_group).setVisibility(View.GONE);
            contentView.findViewById(R.id.main_shelf_sort_label).setVisibility(View.GONE);
            bookTypeGroup.setVisibility(View.GONE);
        }
        // These touch handlers return false, so the touch still goes on to its normal handling,
        // such as scrolling. Each touch also hides the keyboard and takes focus out of the search
        // field through updateApplyButton.
        filterContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                updateApplyButton();
                return false;
            }
        });
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                updateApplyButton();
                return false;
            }
        });
        // This runs through the text watcher. A non-empty word is stored back into searchWord and
        // enables apply, and a null or empty word sets searchWord to null.
        searchEditText.setText(searchWord);
        // Each setChecked(true) fires onCheckedChanged because the listeners are already attached.
        // updateFilterBits then ORs in a bit the mask already holds, so the mask stays the same
        // while the box's background alpha changes.
        Iterator readIterator = ReadStatus.filterByMask((Integer) selectedFilters.get(ReadStatus.class.getName())).iterator();

        while (readIterator.hasNext()) {
            ReadStatus iterator = (ReadStatus) readIterator.next();
            if (iterator == ReadStatus.UNREAD) {
                unreadBox.setChecked(true);
            } else if (iterator == ReadStatus.READING) {
                readingBox.setChecked(true);
            } else if (iterator == ReadStatus.READ_FINISHED) {
                readFinishedBox.setChecked(true);
            }
        }

        Iterator downloadIterator = DownloadStatus.filterByMask((Integer) selectedFilters.get(DownloadStatus.class.getName())).iterator();
        while (downloadIterator.hasNext()) {
            DownloadStatus genreIterator = (DownloadStatus) downloadIterator.next();
            if (genreIterator == DownloadStatus.NOT_DOWNLOADED) {
                notDownloadedBox.setChecked(true);
            } else if (genreIterator == DownloadStatus.DOWNLOADED) {
                downloadedBox.setChecked(true);
            } else if (genreIterator == DownloadStatus.UPDATE) {
                updateBox.setChecked(true);
            }
        }

        Iterator genreIterator = Genre.filterByMask((Integer) selectedFilters.get(Genre.class.getName())).iterator();

        while (genreIterator.hasNext()) {
            Genre shelfIterator = (Genre) genreIterator.next();
            if (shelfIterator == Genre.MANGA) {
                mangaBox.setChecked(true);
            } else if (shelfIterator == Genre.PRACTICAL) {
                practicalBox.setChecked(true);
            } else if (shelfIterator == Genre.LITERATURE_AND_NOVEL) {
                literatureBox.setChecked(true);
            } else if (shelfIterator == Genre.LIGHT_NOVEL) {
                lightNovelBox.setChecked(true);
            } else if (shelfIterator == Genre.NEW_BOOK) {
                newBookBox.setChecked(true);
            } else if (shelfIterator == Genre.PHOTOGRAPH_COLLECTION) {
                photoCollectionBox.setChecked(true);
            } else if (shelfIterator == Genre.NEW_LITERARY) {
                newLiteraryBox.setChecked(true);
            } else if (shelfIterator == Genre.GAME) {
                gameBox.setChecked(true);
            } else if (shelfIterator == Genre.PAINTINGS) {
                paintingsBox.setChecked(true);
            }
        }

        Iterator shelfIterator = ShelfStatus.filterByMask((Integer) selectedFilters.get(ShelfStatus.class.getName())).iterator();

        while (shelfIterator.hasNext()) {
            ShelfStatus deadlineIterator = (ShelfStatus) shelfIterator.next();
            if (deadlineIterator == ShelfStatus.IN_SHELF) {
                inShelfBox.setChecked(true);
            } else if (deadlineIterator == ShelfStatus.NOT_IN_SHELF) {
                notInShelfBox.setChecked(true);
            }
        }

        Iterator deadlineIterator = DeadlineStatus.filterByMask((Integer) selectedFilters.get(DeadlineStatus.class.getName())).iterator();

        while (deadlineIterator.hasNext()) {
            DeadlineStatus evaluationIterator = (DeadlineStatus) deadlineIterator.next();
            if (evaluationIterator == DeadlineStatus.NOT_DATE) {
                notDateBox.setChecked(true);
            } else if (evaluationIterator == DeadlineStatus.BEFORE_DEADLINE) {
                beforeDeadlineBox.setChecked(true);
            } else if (evaluationIterator == DeadlineStatus.EXPIRATION) {
                expirationBox.setChecked(true);
            }
        }

        Iterator evaluationIterator = EvaluationStatus.filterByMask((Integer) selectedFilters.get(EvaluationStatus.class.getName())).iterator();

        while (evaluationIterator.hasNext()) {
            EvaluationStatus bookTypeIterator = (EvaluationStatus) evaluationIterator.next();
            if (bookTypeIterator == EvaluationStatus.MY_EVALUATION_FIVE) {
                fiveStarBox.setChecked(true);
            } else if (bookTypeIterator == EvaluationStatus.MY_EVALUATION_FOUR) {
                fourStarBox.setChecked(true);
            } else if (bookTypeIterator == EvaluationStatus.MY_EVALUATION_THREE) {
                threeStarBox.setChecked(true);
            } else if (bookTypeIterator == EvaluationStatus.MY_EVALUATION_TWO) {
                twoStarBox.setChecked(true);
            } else if (bookTypeIterator == EvaluationStatus.MY_EVALUATION_ONE) {
                oneStarBox.setChecked(true);
            } else if (bookTypeIterator == EvaluationStatus.MY_EVALUATION_ZONE) {
                zeroStarBox.setChecked(true);
            }
        }

        Iterator bookTypeIterator = BookType.filterByMask((Integer) selectedFilters.get(BookType.class.getName())).iterator();

        while (bookTypeIterator.hasNext()) {
            BookType bookType = (BookType) bookTypeIterator.next();
            if (bookType == BookType.NORMAL_BOOK) {
                normalBookBox.setChecked(true);
            } else if (bookType == BookType.SUBSCRIPTION_BOOK) {
                subscriptionBox.setChecked(true);
            } else if (bookType == BookType.TICKET_BOOK) {
                ticketBox.setChecked(true);
            } else if (bookType == BookType.NICO_BOOK) {
                nicoBox.setChecked(true);
            } else if (bookType == BookType.KINDLE_BOOK) {
                kindleBox.setChecked(true);
            } else if (bookType == BookType.TWITTER_BOOK) {
                twitterBox.setChecked(true);
            }
        }

        // This repeats the final check of onFilterToggled, which covers the case where no box was
        // restored and no callback ran.
        hasFilters =  hasSelectedFilters();
        boolean isEmptySearch = EpubTextUtils.isNullOrEmpty(searchWord);
        if (!hasFilters && isEmptySearch) {
            applyButton.setEnabled(false);
            applyButton.setTextColor(appContext.getResources().getColor(R.color.color_CCCCCC));
        } else {
            applyButton.setEnabled(true);
            applyButton.setTextColor(appContext.getResources().getColor(R.color.color_ff333333));
        }

        // The restored setChecked calls ran updateApplyButton, which made the search field
        // non-focusable. Focus is given back to the field when there is a search word or when no
        // group has an entry.
        boolean hasSearchWord = !EpubTextUtils.isNullOrEmpty(searchWord);
        if (hasSearchWord || selectedFilters.size() <= 0) {
            searchEditText.setFocusable(true);
            searchEditText.setFocusableInTouchMode(true);
            searchEditText.requestFocus();
        }
    }

    /**
     * Unchecking fires onCheckedChanged for each box that was checked. That clears its bit (a
     * missing key counts as 0, so the key is simply removed) and restores the background alpha to
     * 255. Boxes that are already unchecked do not fire the listener.
     */
    private void clearAllChecks() {
        unreadBox.setChecked(false);
        readingBox.setChecked(false);
        readFinishedBox.setChecked(false);
        notDownloadedBox.setChecked(false);
        downloadedBox.setChecked(false);
        updateBox.setChecked(false);
        mangaBox.setChecked(false);
        practicalBox.setChecked(false);
        literatureBox.setChecked(false);
        lightNovelBox.setChecked(false);
        newBookBox.setChecked(false);
        photoCollectionBox.setChecked(false);
        newLiteraryBox.setChecked(false);
        gameBox.setChecked(false);
        paintingsBox.setChecked(false);
        inShelfBox.setChecked(false);
        notInShelfBox.setChecked(false);
        notDateBox.setChecked(false);
        beforeDeadlineBox.setChecked(false);
        expirationBox.setChecked(false);
        fiveStarBox.setChecked(false);
        fourStarBox.setChecked(false);
        threeStarBox.setChecked(false);
        twoStarBox.setChecked(false);
        oneStarBox.setChecked(false);
        zeroStarBox.setChecked(false);
        normalBookBox.setChecked(false);
        subscriptionBox.setChecked(false);
        ticketBox.setChecked(false);
        nicoBox.setChecked(false);
        kindleBox.setChecked(false);
        twitterBox.setChecked(false);
    }

    /**
     * Sets up the search field: a search icon on the left, a clear icon on the right that appears
     * only while there is text, a touch handler for the text and for the clear icon, a watcher
     * that keeps searchWord up to date, and handling for the done action.
     */
    private void setupSearchField() {
        Drawable clearIcon = appContext.getResources().getDrawable(R.drawable.ic_search_clear);
        // setCompoundDrawables draws each drawable with the bounds it already has, so the bounds
        // are set to the icon's own size first.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        Drawable searchIcon = appContext.getResources().getDrawable(R.drawable.ic_search_normal);
        searchIcon.setBounds(0, 0, searchIcon.getIntrinsicWidth(), searchIcon.getIntrinsicHeight());
        searchEditText.setCompoundDrawables(searchIcon, null, clearIcon, null);
        searchEditText.setOnTouchListener(new DrawableTouchListener(searchEditText) {
            @Override
            public boolean handleTextTouch(View v, MotionEvent event) {
                // Undoes the setFocusable(false) from updateApplyButton so a touch on the text can
                // bring the keyboard back.
                searchEditText.setFocusable(true);
                searchEditText.setFocusableInTouchMode(true);
                searchEditText.requestFocus();
                ((InputMethodManager) appContext.getSystemService("input_method")).showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                return false;
            }

            @Override
            public boolean handleRightDrawableTouch(MotionEvent event) {
                // Setting null text also runs the watcher, which hides the clear icon and sets
                // searchWord to null.
                searchEditText.setText((CharSequence) null);
                searchWord = null;
                boolean hasFilters = hasSelectedFilters();
                // With filters still selected, apply stays enabled. Only when there are neither
                // filters nor text is it disabled here.
                if (!hasFilters) {
                    applyButton.setEnabled(false);
                    applyButton.setTextColor(appContext.getResources().getColor(R.color.color_CCCCCC));
                }

                return false;
            }
        });
        // Replaces the drawables set above without the clear icon, so an empty field starts with
        // only the search icon until text arrives.
        searchEditText.setCompoundDrawables(searchIcon, null, null, null);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is hidden only once the field has been emptied
                if (start == 0 && count == 0 && s.length() == 0) {
                    searchEditText.setCompoundDrawables(searchIcon, null, null, null);
                    return;
                }

                // Index 2 of getCompoundDrawables is the right-hand drawable. The clear icon is
                // added back only when it is absent, so typing more characters does not reset the
                // drawables each time.
                Drawable x = searchEditText.getCompoundDrawables()[2];
                if (x == null) {
                    searchEditText.setCompoundDrawables(searchIcon, null, clearIcon, null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the text disables nothing here. The apply button keeps its current
                // state until another handler re-evaluates it.
                boolean isEmptySearch = EpubTextUtils.isNullOrEmpty(s.toString());
                if (isEmptySearch) {
                    searchWord = null;
                } else {
                    searchWord = s.toString();
                    applyButton.setEnabled(true);
                    applyButton.setTextColor(appContext.getResources().getColor(R.color.color_ff333333));
                }
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other actions return false so their default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // False when the field is empty; this branch stores the text as
                    // searchWord.
                    if (!EpubTextUtils.isNullOrEmpty(v.getText().toString())) {
                        searchWord = v.getText().toString();
                        // Re-evaluates apply with the new word and hides the keyboard, because
                        // this method also moves focus away from the field.
                        updateApplyButton();
                    } else {
                        searchWord = null;
                        updateApplyButton();
                    }

                    // Returning true consumes the done action after handling it.
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Maps the toggled box to its enum group and updates that group's mask from the box's tag and
     * current checked state. It then re-checks whether apply should be enabled. A button that
     * matches none of the branches changes no mask but still goes through the final check.
     */
    private void onFilterToggled(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton.equals(unreadBox)) {
            updateFilterBits(ReadStatus.class.getName(), compoundButton);
        } else if (compoundButton.equals(readingBox)) {
            updateFilterBits(ReadStatus.class.getName(), compoundButton);
        } else if (compoundButton.equals(readFinishedBox)) {
            updateFilterBits(ReadStatus.class.getName(), compoundButton);
        } else if (compoundButton.equals(notDownloadedBox)) {
            updateFilterBits(DownloadStatus.class.getName(), compoundButton);
        } else if (compoundButton.equals(downloadedBox)) {
            updateFilterBits(DownloadStatus.class.getName(), compoundButton);
        } else if (compoundButton.equals(updateBox)) {
            updateFilterBits(DownloadStatus.class.getName(), compoundButton);
        } else if (compoundButton.equals(mangaBox)) {
            updateFilterBits(Genre.class.getName(), compoundButton);
        } else if (compoundButton.equals(practicalBox)) {
            updateFilterBits(Genre.class.getName(), compoundButton);
        } else if (compoundButton.equals(literatureBox)) {
            updateFilterBits(Genre.class.getName(), compoundButton);
        } else if (compoundButton.equals(lightNovelBox)) {
            updateFilterBits(Genre.class.getName(), compoundButton);
        } else if (compoundButton.equals(newBookBox)) {
            updateFilterBits(Genre.class.getName(), compoundButton);
        } else if (compoundButton.equals(photoCollectionBox)) {
            updateFilterBits(Genre.class.getName(), compoundButton);
        } else if (compoundButton.equals(newLiteraryBox)) {
            updateFilterBits(Genre.class.getName(), compoundButton);
        } else if (compoundButton.equals(gameBox)) {
            updateFilterBits(Genre.class.getName(), compoundButton);
        } else if (compoundButton.equals(paintingsBox)) {
            updateFilterBits(Genre.class.getName(), compoundButton);
        } else if (compoundButton.equals(inShelfBox)) {
            updateFilterBits(ShelfStatus.class.getName(), compoundButton);
        } else if (compoundButton.equals(notInShelfBox)) {
            updateFilterBits(ShelfStatus.class.getName(), compoundButton);
        } else if (compoundButton.equals(notDateBox)) {
            updateFilterBits(DeadlineStatus.class.getName(), compoundButton);
        } else if (compoundButton.equals(beforeDeadlineBox)) {
            updateFilterBits(DeadlineStatus.class.getName(), compoundButton);
        } else if (compoundButton.equals(expirationBox)) {
            updateFilterBits(DeadlineStatus.class.getName(), compoundButton);
        } else if (compoundButton.equals(fiveStarBox)) {
            updateFilterBits(EvaluationStatus.class.getName(), compoundButton);
        } else if (compoundButton.equals(fourStarBox)) {
            updateFilterBits(EvaluationStatus.class.getName(), compoundButton);
        } else if (compoundButton.equals(threeStarBox)) {
            updateFilterBits(EvaluationStatus.class.getName(), compoundButton);
        } else if (compoundButton.equals(twoStarBox)) {
            updateFilterBits(EvaluationStatus.class.getName(), compoundButton);
        } else if (compoundButton.equals(oneStarBox)) {
            updateFilterBits(EvaluationStatus.class.getName(), compoundButton);
        } else if (compoundButton.equals(zeroStarBox)) {
            updateFilterBits(EvaluationStatus.class.getName(), compoundButton);
        } else if (compoundButton.equals(normalBookBox)) {
            updateFilterBits(BookType.class.getName(), compoundButton);
        } else if (compoundButton.equals(subscriptionBox)) {
            updateFilterBits(BookType.class.getName(), compoundButton);
        } else if (compoundButton.equals(ticketBox)) {
            updateFilterBits(BookType.class.getName(), compoundButton);
        } else if (compoundButton.equals(nicoBox)) {
            updateFilterBits(BookType.class.getName(), compoundButton);
        } else if (compoundButton.equals(kindleBox)) {
            updateFilterBits(BookType.class.getName(), compoundButton);
        } else if (compoundButton.equals(twitterBox)) {
            updateFilterBits(BookType.class.getName(), compoundButton);
        }

        // Apply is disabled only when no group has a mask and the search word is null or empty.
        // For example, unchecking the last box while the field holds "abc" leaves apply enabled.
        hasFilters = hasSelectedFilters();
        boolean isEmptySearch = EpubTextUtils.isNullOrEmpty(searchWord);
        if (!hasFilters && isEmptySearch) {
            applyButton.setEnabled(false);
            applyButton.setTextColor(appContext.getResources().getColor(R.color.color_CCCCCC));
        } else {
            applyButton.setEnabled(true);
            applyButton.setTextColor(appContext.getResources().getColor(R.color.color_ff333333));
        }
    }

    // Sets or clears the box's bit in the mask stored under the enum's class name; an empty mask is removed
    private void updateFilterBits(String enumClass, CompoundButton compoundButton) {
        Integer currentBits = (Integer) selectedFilters.get(enumClass);
        if (currentBits == null) {
            currentBits = 0;
        }

        int bitValue = ((Integer) compoundButton.getTag()).intValue();
        boolean isChecked = compoundButton.isChecked();
        if (isChecked) {
            // Example: a mask of 1 (UNREAD) plus READING's bit 2 gives 3. Unchecking UNREAD gives
            // 3 & ~1 = 2, and unchecking READING then gives 0, which removes the key.
            currentBits = bitValue | currentBits.intValue();
        } else {
            currentBits = currentBits.intValue() & ~bitValue;
        }

        if (currentBits.intValue() == 0) {
            selectedFilters.remove(enumClass);
        } else {
            selectedFilters.put(enumClass, currentBits);
        }
    }

    @Override
    void onBindView(Context context, View view) {
        applyButton = (TextView) contentView.findViewById(R.id.filter_apply_button);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The apply button resets everything: it empties the masks, clears the search text
                // and searchWord, greys itself out and unchecks every box. The uncheck callbacks
                // find the map already empty, so they only remove keys that are already gone.
                updateApplyButton();
                selectedFilters.clear();
                applyButton.setEnabled(false);
                searchEditText.setText((CharSequence) null);
                searchWord = null;
                applyButton.setTextColor(appContext.getResources().getColor(R.color.color_CCCCCC));
                clearAllChecks();
            }
        });
        searchButton = (TextView) contentView.findViewById(R.id.filter_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs first so the keyboard is hidden and focus leaves the search field before
                // the sheet closes.
                updateApplyButton();
                hideSheet();
                ArrayList labels = new ArrayList();
                // Labels are built from the masks as they stand when the button is tapped.
                collectFilterLabels(labels);
                // A null or blank word is passed on as an empty string, so the listener never
                // receives null for the search word. The listener gets this dialog's own
                // selectedFilters map together with the labels.
                boolean isEmptySearch = EpubTextUtils.isBlank(searchWord);
                if (isEmptySearch) {
                    searchWord = "";
                    filterListener.onFilterApplied(selectedFilters, searchWord, labels);
                } else {
                    filterListener.onFilterApplied(selectedFilters, searchWord, labels);
                }

            }
        });
        // Closes the sheet without calling the filter listener, so nothing is applied.
        contentView.findViewById(R.id.filter_clear_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSheet();
            }
        });
        ((TextView) contentView.findViewById(R.id.shelf_sorting_title)).setOnClickListener(new FilterWidgetClick(this));
    }

    /**
     * True when any group has an entry in the map. Since updateFilterBits removes zero masks, for
     * boxes toggled here this means at least one box is checked.
     */
    public boolean hasSelectedFilters() {
        return selectedFilters.size() > 0;
    }

    public void setFilterListener(FilterListener filterListener) {
        this.filterListener = filterListener;
    }

    /**
     * Must be called before showPicker if the picker should receive a search history object.
     * Otherwise it receives null.
     */
    public void setFilterCondition(SearchHistoryDao filterCondition) {
        this.filterCondition = filterCondition;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // A checked box's background is drawn at alpha 25 out of 255. Unchecking brings it back to
        // full opacity. getBackground must not be null for any box.
        if (isChecked) {
            compoundButton.getBackground().setAlpha(25);
        } else {
            compoundButton.getBackground().setAlpha(255);
        }

        // updateApplyButton runs on the old masks and does the keyboard and focus work.
        // onFilterToggled then writes the new bit and sets the apply state that remains.
        updateApplyButton();
        onFilterToggled(compoundButton, isChecked);
    }

    public interface FilterListener {
        /**
         * filterBits uses the same class-name-to-mask shape as selectedFilters. searchWord is
         * never null here. labels holds the strings from collectFilterLabels.
         */
        void onFilterApplied(Map filterBits, String searchWord, List labels);
    }

    /**
     * Book-type flags. Each constant owns one distinct power of two, from 1 to 32, so a mask of up
     * to 63 can name any mix. For example, 18 is SUBSCRIPTION_BOOK plus KINDLE_BOOK.
     */
    public static enum BookType {
        NORMAL_BOOK(R.string.filter_type_bit_normal, 1),
        SUBSCRIPTION_BOOK(R.string.filter_type_bit_subscription, 2),
        TICKET_BOOK(R.string.filter_type_bit_ticket, 4),
        NICO_BOOK(R.string.filter_type_bit_nico, 8),
        KINDLE_BOOK(R.string.filter_type_bit_kindle, 16),
        TWITTER_BOOK(R.string.filter_type_bit_twitter, 32);

        /**
         * Filled in the static block in declaration order. That order fixes the order of
         * filterByMask results and of the labels. Enum static initializers run after the constants
         * exist, so they can be added here.
         */
        private static final List allValues = new ArrayList();
        private final int labelResId;
        private final int flagBit;

        static {
            allValues.add(NORMAL_BOOK);
            allValues.add(SUBSCRIPTION_BOOK);
            allValues.add(TICKET_BOOK);
            allValues.add(NICO_BOOK);
            allValues.add(KINDLE_BOOK);
            allValues.add(TWITTER_BOOK);
        }

        private BookType(int labelResId, int flagBit) {
            this.labelResId = labelResId;
            this.flagBit = flagBit;
        }

        /**
         * Returns the constants whose bit is set in mask, in allValues order. A null mask counts
         * as 0 and gives an empty list. Bits that no constant owns are ignored, so 64 also gives
         * an empty list.
         */
        public static List filterByMask(Integer mask) {
            mask = mask != null ? mask : 0;
            ArrayList result = new ArrayList();
            Iterator bookType = allValues.iterator();

            while (bookType.hasNext()) {
                BookType bookType1 = (BookType) bookType.next();
                if ((bookType1.getFlagBit() & mask) != 0) {
                    result.add(bookType1);
                }
            }

            return result;
        }

        /**
         * True for any non-zero mask, including one whose bits match no constant. A null mask
         * counts as 0.
         */
        public static boolean hasBits(Integer mask) {
            mask = mask != null ? mask : 0;
            return mask != 0;
        }

        public int getLabelResId() {
            return this.labelResId;
        }

        public int getFlagBit() {
            return this.flagBit;
        }
    }

    /**
     * Genre flags run from 1 to 256 in declaration order. For example, a mask of 24 is
     * LITERATURE_AND_NOVEL (8) plus PRACTICAL (16). The genre boxes laid out in a different order
     * do not change this mapping, because each box is tied to its constant by its tag.
     */
    public static enum Genre {
        MANGA(R.string.filter_manga, 1),
        LIGHT_NOVEL(R.string.filter_light_novel, 2),
        NEW_LITERARY(R.string.filter_new_type_android, 4),
        LITERATURE_AND_NOVEL(R.string.filter_literature_amd_novel, 8),
        PRACTICAL(R.string.filter_practical, 16),
        NEW_BOOK(R.string.filter_new_book, 32),
        GAME(R.string.filter_game_book, 64),
        PHOTOGRAPH_COLLECTION(R.string.filter_photo_collection_book, 128),
        PAINTINGS(R.string.filter_paintings_book, 256);

        private static final List allValues = new ArrayList();
        private final int labelResId;
        private final int flagBit;

        static {
            allValues.add(MANGA);
            allValues.add(LIGHT_NOVEL);
            allValues.add(NEW_LITERARY);
            allValues.add(LITERATURE_AND_NOVEL);
            allValues.add(PRACTICAL);
            allValues.add(NEW_BOOK);
            allValues.add(GAME);
            allValues.add(PHOTOGRAPH_COLLECTION);
            allValues.add(PAINTINGS);
        }

        private Genre(int labelResId, int flagBit) {
            this.labelResId = labelResId;
            this.flagBit = flagBit;
        }

        /**
         * Walks allValues and keeps the constants whose bit intersects mask. Null counts as 0, and
         * the result is always a new list.
         */
        public static List filterByMask(Integer mask) {
            mask = mask != null ? mask : 0;
            ArrayList result = new ArrayList();
            Iterator genre = allValues.iterator();

            while (genre.hasNext()) {
                Genre genre1 = (Genre) genre.next();
                if ((genre1.getFlagBit() & mask) != 0) {
                    result.add(genre1);
                }
            }

            return result;
        }

        public static boolean hasBits(Integer mask) {
            mask = mask != null ? mask : 0;
            return mask != 0;
        }

        public int getLabelResId() {
            return this.labelResId;
        }

        public int getFlagBit() {
            return this.flagBit;
        }
    }

    /**
     * Download flags 1, 2 and 4. A mask of 6, for example, selects DOWNLOADED and UPDATE, and the
     * labels follow in that order.
     */
    public static enum DownloadStatus {
        NOT_DOWNLOADED(R.string.filter_not_downloaded, 1),
        DOWNLOADED(R.string.filter_downloaded, 2),
        UPDATE(R.string.filter_update, 4);

        private static final List allValues = new ArrayList();
        private final int labelResId;
        private final int flagBit;

        static {
            allValues.add(NOT_DOWNLOADED);
            allValues.add(DOWNLOADED);
            allValues.add(UPDATE);
        }

        private DownloadStatus(int labelResId, int flagBit) {
            this.labelResId = labelResId;
            this.flagBit = flagBit;
        }

        /**
         * For example, a mask of 5 returns NOT_DOWNLOADED and UPDATE. A null mask returns an empty
         * list.
         */
        public static List filterByMask(Integer mask) {
            mask = mask != null ? mask : 0;
            ArrayList result = new ArrayList();
            Iterator downloadStatus = allValues.iterator();

            while (downloadStatus.hasNext()) {
                DownloadStatus downloadStatus1 = (DownloadStatus) downloadStatus.next();
                if ((downloadStatus1.getFlagBit() & mask) != 0) {
                    result.add(downloadStatus1);
                }
            }

            return result;
        }

        public static boolean hasBits(Integer mask) {
            mask = mask != null ? mask : 0;
            return mask != 0;
        }

        public int getLabelResId() {
            return this.labelResId;
        }

        public int getFlagBit() {
            return this.flagBit;
        }
    }

    /**
     * Rating flags carry a star count instead of a label resource. Higher ratings own the lower
     * bits: five stars is 1 and zero stars is 32. A mask of 6 therefore means four and three
     * stars. collectFilterLabels prints the star count, except for the zero constant, which uses a
     * text from resources.
     */
    public static enum EvaluationStatus {
        MY_EVALUATION_FIVE(5, 1),
        MY_EVALUATION_FOUR(4, 2),
        MY_EVALUATION_THREE(3, 4),
        MY_EVALUATION_TWO(2, 8),
        MY_EVALUATION_ONE(1, 16),
        MY_EVALUATION_ZONE(0, 32);

        private static final List allValues = new ArrayList();
        private final int starValue;
        private final int flagBit;

        static {
            allValues.add(MY_EVALUATION_FIVE);
            allValues.add(MY_EVALUATION_FOUR);
            allValues.add(MY_EVALUATION_THREE);
            allValues.add(MY_EVALUATION_TWO);
            allValues.add(MY_EVALUATION_ONE);
            allValues.add(MY_EVALUATION_ZONE);
        }

        private EvaluationStatus(int starValue, int flagBit) {
            this.starValue = starValue;
            this.flagBit = flagBit;
        }

        /**
         * Results follow allValues order, from five stars down to zero. That is why the combined
         * rating label lists the higher ratings first.
         */
        public static List filterByMask(Integer mask) {
            mask = mask != null ? mask : 0;
            ArrayList result = new ArrayList();
            Iterator evaluationStatus = allValues.iterator();

            while (evaluationStatus.hasNext()) {
                EvaluationStatus evaluationStatus1 = (EvaluationStatus) evaluationStatus.next();
                if ((evaluationStatus1.getFlagBit() & mask) != 0) {
                    result.add(evaluationStatus1);
                }
            }

            return result;
        }

        public static boolean hasBits(Integer mask) {
            mask = mask != null ? mask : 0;
            return mask != 0;
        }

        public int getStarValue() {
            return this.starValue;
        }

        public int getFlagBit() {
            return this.flagBit;
        }
    }

    /**
     * Deadline flags 1, 2 and 4, each tied to one deadline box and its label resource. A mask of 3
     * selects NOT_DATE and BEFORE_DEADLINE.
     */
    public static enum DeadlineStatus {
        NOT_DATE(R.string.filter_deadline_not_date, 1),
        BEFORE_DEADLINE(R.string.filter_before_deadline, 2),
        EXPIRATION(R.string.filter_deadline_expiration, 4);

        private static final List allValues = new ArrayList();
        private final int labelResId;
        private final int flagBit;

        static {
            allValues.add(NOT_DATE);
            allValues.add(BEFORE_DEADLINE);
            allValues.add(EXPIRATION);
        }

        private DeadlineStatus(int labelResId, int flagBit) {
            this.labelResId = labelResId;
            this.flagBit = flagBit;
        }

        /**
         * Null counts as 0 and returns an empty list. Otherwise it returns the constants whose bit
         * is set, in declaration order.
         */
        public static List filterByMask(Integer mask) {
            mask = mask != null ? mask : 0;
            ArrayList result = new ArrayList();
            Iterator deadlineStatus = allValues.iterator();

            while (deadlineStatus.hasNext()) {
                DeadlineStatus deadlineStatus1 = (DeadlineStatus) deadlineStatus.next();
                if ((deadlineStatus1.getFlagBit() & mask) != 0) {
                    result.add(deadlineStatus1);
                }
            }

            return result;
        }

        public static boolean hasBits(Integer mask) {
            mask = mask != null ? mask : 0;
            return mask != 0;
        }

        public int getLabelResId() {
            return this.labelResId;
        }

        public int getFlagBit() {
            return this.flagBit;
        }
    }

    /**
     * Shelf flags 1 and 2. A mask of 3 means both boxes are checked, and both labels are added.
     */
    public static enum ShelfStatus {
        IN_SHELF(R.string.filter_in_shelf, 1),
        NOT_IN_SHELF(R.string.filter_not_in_shelf, 2);

        private static final List allValues = new ArrayList();
        private final int labelResId;
        private final int flagBit;

        static {
            allValues.add(IN_SHELF);
            allValues.add(NOT_IN_SHELF);
        }

        private ShelfStatus(int labelResId, int flagBit) {
            this.labelResId = labelResId;
            this.flagBit = flagBit;
        }

        /**
         * For example, a mask of 2 returns only NOT_IN_SHELF. A null mask returns an empty list.
         */
        public static List filterByMask(Integer mask) {
            mask = mask != null ? mask : 0;
            ArrayList result = new ArrayList();
            Iterator shelfStatus = allValues.iterator();

            while (shelfStatus.hasNext()) {
                ShelfStatus shelfStatus1 = (ShelfStatus) shelfStatus.next();
                if ((shelfStatus1.getFlagBit() & mask) != 0) {
                    result.add(shelfStatus1);
                }
            }

            return result;
        }

        public static boolean hasBits(Integer mask) {
            mask = mask != null ? mask : 0;
            return mask != 0;
        }

        public int getLabelResId() {
            return this.labelResId;
        }

        public int getFlagBit() {
            return this.flagBit;
        }
    }

    /**
     * Reading-progress flags 1, 2 and 4. restoreCheckedState and collectFilterLabels both walk the
     * ReadStatus mask before any other group, so its labels come first.
     */
    public static enum ReadStatus {
        UNREAD(R.string.filter_not_read, 1),
        READING(R.string.filter_reading, 2),
        READ_FINISHED(R.string.filter_read_finished, 4);

        private static final List allValues = new ArrayList();
        private final int labelResId;
        private final int flagBit;

        static {
            allValues.add(UNREAD);
            allValues.add(READING);
            allValues.add(READ_FINISHED);
        }

        private ReadStatus(int labelResId, int flagBit) {
            this.labelResId = labelResId;
            this.flagBit = flagBit;
        }

        /**
         * For example, a mask of 7 returns all three constants in order: UNREAD, READING,
         * READ_FINISHED. A null mask returns an empty list.
         */
        public static List filterByMask(Integer mask) {
            mask = mask != null ? mask : 0;
            ArrayList result = new ArrayList();
            Iterator readStatus = allValues.iterator();

            while (readStatus.hasNext()) {
                ReadStatus readStatus1 = (ReadStatus) readStatus.next();
                if ((readStatus1.getFlagBit() & mask) != 0) {
                    result.add(readStatus1);
                }
            }

            return result;
        }

        /**
         * Both null and 0 return false, so collectFilterLabels skips the group when the key is
         * missing.
         */
        public static boolean hasBits(Integer mask) {
            mask = mask != null ? mask : 0;
            return mask != 0;
        }

        public int getLabelResId() {
            return this.labelResId;
        }

        public int getFlagBit() {
            return this.flagBit;
        }
    }

}
