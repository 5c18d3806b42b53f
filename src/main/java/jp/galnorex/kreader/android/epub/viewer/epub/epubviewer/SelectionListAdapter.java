/*
 * Backs a two-group expandable list in a reader's bookmark screen: group 0 holds three setting
 * labels and group 1 holds Bookmark rows, with a default add-bookmark row always placed at index
 * 0. getChildView picks a layout per row, then bindChildView and bindSettingCheckBox set
 * visibility, row height and enabled state, drawing on the readOnly and selectable flags and on
 * the listener. Checking a bookmark's box adds it to or removes it from selectedItems. The
 * listener hears when that list goes from empty to one item and back to empty. removeSelectedRows,
 * setRows and setRowName then edit the group 1 row list in place.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import jp.galnorex.kreader.android.epub.R;
import app.books.api.Bookmark;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;

import util001.framework.init.StringConstants;

public class SelectionListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Exactly two maps, each with a "title" String and a "rows" List; index 0 holds the settings
     * strings and index 1 the bookmarks, and much of the class hardcodes these two indexes.
     */
    private final List groups;
    /**
     * Bookmarks whose boxes are checked; lookups and removals go through Bookmark.equals rather
     * than identity.
     */
    private final List selectedItems = new ArrayList();
    private final SelectionListener listener;
    private final boolean selectable;
    private final boolean readOnly;

    /**
     * Stored as a view's tag in getChildView; a non-null tag is what lets a recycled view be
     * reused there.
     */
    public static class ChildPosition {
        private final int groupIndex;
        private final int childIndex;

        ChildPosition(int groupIndex, int childIndex) {
            this.groupIndex = groupIndex;
            this.childIndex = childIndex;
        }

        int getChildIndex() {
            return childIndex;
        }

        int getGroupIndex() {
            return groupIndex;
        }
    }

    /**
     * The rows list passed in is kept and changed in place: the add-bookmark row is inserted at
     * its front, so the caller's list grows by one.
     */
    SelectionListAdapter(Context context, SelectionListener listener,
                         boolean readOnly, List rows, boolean selectable) {
        this.context = context;
        this.listener = listener;
        this.readOnly = readOnly;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selectable = selectable;
        groups = new ArrayList();
        Map settingsGroup = new HashMap();
        settingsGroup.put("title", context.getString(R.string.settings_button_label));
        List settingRows = new ArrayList();
        settingRows.add(context.getString(R.string.bookmark_list_upload_bookmark));
        settingRows.add(context.getString(R.string.bookmark_menu_sticky));
        settingRows.add(context.getString(R.string.bookmark_list_staring_position));
        settingsGroup.put("rows", settingRows);
        groups.add(settingsGroup);
        Map bookmarkGroup = new HashMap();
        bookmarkGroup.put("title", context.getString(R.string.bookmark_list_description));
        rows.add(0, Bookmark.createDefault(context.getString(R.string.bookmark_menu_add_bookmark)));
        bookmarkGroup.put("rows", rows);
        groups.add(bookmarkGroup);
    }

    /**
     * ArrayList.add always returns true, so the listener is told only when this first entry brings
     * the size to one.
     */
    private void addSelected(Bookmark record) {
        boolean flag = this.selectedItems.add(record);
        if (!flag)
            return;
        int num = selectedItems.size();
        if (1 == num)
            listener.onSelectionStarted();
    }

    /**
     * Decides per row whether the selection checkbox and highlight block show and how tall the row
     * is. Group 1 rows are Bookmarks; group 0 rows are plain strings, so bookRecord stays null
     * for them.
     */
    private void bindChildView(View childView, int groupIndex, int childIndex) {
        Bookmark bookRecord = null;
        CheckBox checkBox = ((CheckBox) childView.findViewById(R.id.checkbox));
        // Group 1 checkboxes depend on listener.isSelectable(), not on the selectable field, and
        // show only for rows that have a page URI.
        if (1 == groupIndex) {
            if (!listener.isSelectable()) {
                checkBox.setVisibility(View.GONE);
            } else {
                List list = ((List) ((Map) groups.get(1)).get("rows"));
                Bookmark record = ((Bookmark) list.get(childIndex));
                String highlightText = record.getPageUri();
                if (highlightText == null) {
                    checkBox.setVisibility(View.GONE);
                } else {
                    checkBox.setVisibility(View.VISIBLE);
                    bindItemCheckBox(checkBox, record);
                }
            }
        } else {
            checkBox.setVisibility(View.GONE);
        }
        TextView bubbleText = (TextView) childView.findViewById(R.id.bookmark_highlight_text);
        if (1 == groupIndex) {
            Bookmark record = ((Bookmark)this.getChild(groupIndex, childIndex));
            if (record.getPageUri() != null) {
                bubbleText.setVisibility(View.VISIBLE);
            } else {
                bubbleText.setVisibility(View.GONE);
            }
        } else {
            bubbleText.setVisibility(View.GONE);
        }
        if (1 == groupIndex) {
            bookRecord = (Bookmark)this.getChild(groupIndex, childIndex);
        }
        LinearLayout.LayoutParams params = null;
        int bookmarkHeight = 0;
        // Rows without a page, except the first one, grow to fit their text
        if (null != bookRecord
                && null == bookRecord.getPageUri() && 0 != childIndex ) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            childView.findViewById(R.id.bookmark_list_item).setLayoutParams(params);
            ((TextView)childView.findViewById(R.id.text1)).setMaxLines(Integer.MAX_VALUE);
            ((TextView)childView.findViewById(R.id.text1)).setSingleLine(false);
            ((TextView)childView.findViewById(R.id.text1)).setEllipsize(null);
        } else {

            // Heights are in dp and are scaled to pixels; the compound *= truncates the float back
            // to int, so at density 1.5 a 70 dp row becomes 105 px and a 60 dp row 90 px.
            float density = context.getResources().getDisplayMetrics().density;
            // Group 0 rows and bookmarks without an id get the shorter 60 dp row; bookmarks with
            // an id get 70 dp.
            if (null == bookRecord
                    || null == bookRecord.getId()) {
                bookmarkHeight = 60;
            } else {
                bookmarkHeight = 70;
            }
            bookmarkHeight *= density;

            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    bookmarkHeight);
            childView.findViewById(R.id.bookmark_list_item).setLayoutParams(params);
            ((TextView)childView.findViewById(R.id.text1)).setMaxLines(2);
            ((TextView)childView.findViewById(R.id.text1)).setEllipsize(TextUtils.TruncateAt.END);
        }

        // In plain mode (neither readOnly nor selectable), the enabled state set earlier by
        // getChildView is left as it is.
        if (!this.readOnly && !selectable) {
            return;
        }

        // The starting-position setting row is disabled in read-only or selection mode; every
        // other row is re-enabled here, overriding the BookInfoUpdateTask check getChildView made
        // before calling this.
        if (groupIndex == 0 && 2 == childIndex) {
            childView.setEnabled(false);
            childView.findViewById(R.id.text1).setEnabled(false);
            return;
        }
        childView.setEnabled(true);
        childView.findViewById(R.id.text1).setEnabled(true);
    }

    private void bindSettingCheckBox(View childView, final int childIndex) {
        final CheckBox checkBox = (CheckBox) childView.findViewById(R.id.checkbox);
        // The old listener is detached before setChecked so that showing the stored value does not
        // write it back into the viewer settings.
        checkBox.setOnCheckedChangeListener(null);
        // Row 0 maps to the sync-bookmark setting, and any other index (only row 1 reaches here)
        // maps to sync-sticky.
        if (0 != childIndex) {
            checkBox.setChecked(
                    ((ApplicationStatus) this.context.getApplicationContext())
                            .getViewerSettings().isSyncSticky());
        }else {
            checkBox.setChecked(
                    ((ApplicationStatus) this.context.getApplicationContext())
                            .getViewerSettings().isSyncBookmark());
        }
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (0 != childIndex) {
                    ((ApplicationStatus) SelectionListAdapter.this.context.getApplicationContext())
                            .getViewerSettings().setSyncSticky(isChecked);
                } else {
                    ((ApplicationStatus) SelectionListAdapter.this.context.getApplicationContext())
                            .getViewerSettings().setSyncBookmark(isChecked);
                }
            }
        });
        // Read-only wins over everything: the row, its label and its checkbox are all disabled.
        // Otherwise they are enabled only outside selection mode.
        if (readOnly == true) {
            childView.setEnabled(false);
            childView.findViewById(R.id.text1).setEnabled(false);
            checkBox.setEnabled(false);
            return;
        }
        if (!this.selectable) {
            childView.setEnabled(true);
            childView.findViewById(R.id.text1).setEnabled(true);
            checkBox.setEnabled(true);
        } else {
            childView.setEnabled(false);
            childView.findViewById(R.id.text1).setEnabled(false);
            checkBox.setEnabled(false);
        }
    }

	/**
	 * The starting-position setting row and the add-bookmark row; getChildView enables these only
	 * while no BookInfoUpdateTask is running.
	 */
	private boolean isSpecialChild(int groupIndex, int childIndex) {
		return (0 == groupIndex && 2 == childIndex)
				|| (1 == groupIndex && 0 == childIndex);
	}

    /**
     * Group 0 rows 0 and 1 are the two checkbox settings that use the settings_item layout.
     */
    private boolean isTitleRow(int groupIndex, int childIndex) {
        if (0 != groupIndex)
            return false;
        if (!(0 == childIndex || 1 == childIndex))
            return false;
        return true;
    }

    /**
     * A linear scan using equals, so it costs O(n) per bound row.
     */
    private boolean isSelected(Bookmark record) {

        for (Iterator it = selectedItems.iterator(); it.hasNext(); ) {
            Bookmark item = (Bookmark) it.next();
            boolean bool = record.equals(item);
            if (bool == true) {
                return true;
            }
        }
        return false;
    }

    private void removeSelected(Bookmark record) {
        // ArrayList.remove drops only the first equal entry. The listener hears onSelectionEmpty
        // only when a real removal leaves the list empty.
        boolean flag = this.selectedItems.remove(record);
        if (!flag)
            return;
        int num = this.selectedItems.size();
        if (0 == num)
            listener.onSelectionEmpty();
    }

    private void bindItemCheckBox(CheckBox checkBox, final Bookmark record) {
        // Clearing the listener first stops the setChecked call from firing add or remove for a
        // row that is only being redrawn.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(isSelected(record));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    addSelected(record);
                    return;
                }
                removeSelected(record);
            }
        });
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        List group = (List) ((Map) groups.get(groupPosition)).get("rows");
        return group.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just the child index, so a row's id changes when rows above it are removed, even
        // though hasStableIds reports true.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        if (isTitleRow(groupPosition, childPosition)) {
            // Settings rows always inflate a fresh view and never reuse convertView.
            convertView = inflater.inflate(R.layout.settings_item, parent, false);
			if (selectable) {
				bindSettingCheckBox(convertView, childPosition);
	            final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
				// In selection mode, settings rows are also greyed and lose their click listener,
				// on top of the disabling done by bindSettingCheckBox.
				convertView.setEnabled(false);
				((TextView) convertView.findViewById(R.id.text1)).setTextColor(Color.GRAY);
				convertView.setOnClickListener(null);
				checkBox.setEnabled(false);
			} else {
				bindSettingCheckBox(convertView, childPosition);
			}

        } else {
            View localView = convertView;
            // Views with a null tag, such as settings rows or the starting-position row below, are
            // not recycled for menu rows; a fresh menus layout is inflated instead.
            if (localView == null
                    || localView.getTag() == null) {
                localView = inflater.inflate(R.layout.menus, parent, false);
            }

			if (selectable && groupPosition == 0 && 2 == childPosition) {
				bindChildView(localView, groupPosition, childPosition);
				localView.setEnabled(false);
				// Clearing the tag keeps this greyed view from being reused for another row, whose
				// text colour would stay grey.
				localView.setTag(null);
				((TextView) localView.findViewById(R.id.text1)).setTextColor(Color.GRAY);
			} else {
				boolean special = isSpecialChild(groupPosition, childPosition);
				if (special) {
					localView.setEnabled(!BookInfoUpdateTask.isRunning());
				} else {
					localView.setEnabled(true);
				}

			    bindChildView(localView, groupPosition, childPosition);
			    // Tagging marks this view as a reusable menus row for later calls.
			    localView.setTag(new ChildPosition(groupPosition, childPosition));
			}

            convertView = localView ;
        }

        String title = "";
        if (groupPosition == 0) {
            // Group 0 rows are plain strings, so the title is the label itself.
            title =(String)getChild(groupPosition, childPosition);
        } else if (groupPosition == 1) {
            Bookmark record = ((Bookmark)getChild(groupPosition, childPosition));
            title = record.getName();
            String highlightText = record.getPageUri();
            // Rows without a page (the add row, the empty row) set only the title; the progress
            // and date fields are filled only for bookmarks.
            if ( null == highlightText ) {
                ((TextView)convertView.findViewById(R.id.text1)).setText(title);
                return convertView;
            }
            // A null sticky progress shows a stock comment. Otherwise the formatted progress is
            // shown with a rating suffix, and the added date goes into the second field.
            Double star = record.getStickyProgress();
            if ( null == star ) {
                ((TextView) convertView.findViewById(R.id.narrow_rating))
                        .setText(context.getString(R.string.bookmark_rating_comment));
            } else {
                ((TextView) convertView.findViewById(R.id.narrow_rating))
                        .setText(Bookmark.formatProgress(star) + StringConstants.RATING_SUFFIX);
            }
            ((TextView) convertView.findViewById(R.id.narrow_highlight))
                    .setText(jp.galnorex.kreader.android.epub.support.FormatUtils.formatLongDate(record.getAddedDate(), context));
        }
        ((TextView)convertView.findViewById(R.id.text1)).setText(title);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List group = (List) ((Map) groups.get(groupPosition)).get("rows");
        return group.size();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every row reports itself selectable; whether it reacts depends on the view's enabled
        // state set above.
        return true;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupTitle(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        View localView = convertView;
        if (convertView == null) {
            localView = inflater.inflate(R.layout.pref_category, parent, false);
        }
        TextView tv = (TextView)localView.findViewById(R.id.title);
        tv.setText(getGroupTitle(groupPosition));

        if (groupPosition == 1) {
            // Needs at least two rows in group 1, since row 1 is the first entry after the add
            // row. If that row has no id the count shows 0; otherwise it is the row count minus
            // the add row, so 1 + 3 bookmarks shows 3 followed by the separator and 100.
            Bookmark record = ((Bookmark)getChild(1, 1));
            boolean flag = record.getId() == null;
            int num = 0;
            if ( true == flag ) {
                num = 0;
            } else {
                num = getChildrenCount(groupPosition) - 1 ;
            }
            localView.findViewById(R.id.count).setVisibility(View.VISIBLE);
            tv = (TextView)localView.findViewById(R.id.count);
            tv.setText(num + StringConstants.COUNT_SEPARATOR + "100");
        } else {
            localView.findViewById(R.id.count).setVisibility(View.GONE);
        }

        return localView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public String getGroupTitle(int groupPosition) {
        Map group = (Map) groups.get(groupPosition);
        return (String) group.get("title");
    }

    final List getSelectedItems() {
        // Returns the live selection list, so changes by the caller affect this adapter's state.
        return selectedItems;
    }

    /**
     * Each selected bookmark is removed from group 1 by equals. The selection is then cleared, and
     * clearSelection signals onSelectionEmpty.
     */
    void removeSelectedRows() {
        List rows = (List) ((Map) groups.get(1)).get("rows");
        for (Iterator localIterator = this.selectedItems.iterator(); localIterator.hasNext();) {
            Bookmark element = (Bookmark) localIterator.next();
            rows.remove(element);
        }
        clearSelection();
    }

    void clearSelection() {
        // onSelectionEmpty fires even if the selection was already empty.
        selectedItems.clear();
        listener.onSelectionEmpty();
    }

    /**
     * Like the constructor, this inserts the add row into the caller's list and swaps it into
     * group 1. No notify method is called here.
     */
    public void setRows(List rows) {
        rows.add(0, Bookmark.createDefault(context.getString(R.string.bookmark_menu_add_bookmark)));
        ((Map) groups.get(1)).put("rows", rows);
    }

    /**
     * The index counts the add row at 0, so the first real bookmark is at index 1.
     */
    void setRowName(int index, String name) {
        Bookmark record = (Bookmark) ((List) ((Map) groups.get(1)).get("rows")).get(index);
        record.setName(name);
    }

    public interface SelectionListener {
        /**
         * Asked during binding to decide whether group 1 rows show a selection checkbox.
         */
        boolean isSelectable();
        void onSelectionEmpty();
        void onSelectionStarted();
    }

}
