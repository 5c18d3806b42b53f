/*
 * Feeds an Android expandable list with two fixed groups: a mode group of two resource strings,
 * and a group of Annotation rows supplied by the caller. getChildView and getGroupView inflate or
 * reuse row views, and bindChild sets each row's checkbox visibility, height and enabled state
 * before the text fields are filled. Ticking a row's checkbox adds its Annotation to a shared
 * selection list, and the callback hears when that list goes from empty to one item and when it
 * becomes empty again. The first mode row carries a checkbox bound to the sync-marking flag in the
 * application's viewer settings, while removeSelectedRows, clearSelection, setRows and setRowMemo
 * let the owner change rows and selection.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import jp.galnorex.kreader.android.epub.R;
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

import app.books.api.Annotation;
import jp.galnorex.kreader.android.epub.support.ApplicationStatus;

import util001.framework.init.AppStrings;

public class SelectableExpandableAdapter extends BaseExpandableListAdapter {
    /**
     * Consulted when group-1 rows are bound and told when the selection starts or empties.
     */
    private final SelectionCallback callback;
    private final Context context;
    /**
     * When true, the header checkbox and the second mode row are shown greyed and disabled.
     */
    private final boolean enabled;
    private final LayoutInflater inflater;
    private final boolean locked;
    private final boolean readOnly;
    // Each group is a map with a "title" string and a "rows" list.
    private final List<Map<String, Object>> groups = new ArrayList<>();
    /**
     * Holds the Annotation objects whose checkboxes are ticked, in tick order; lookups and
     * removals match by equals.
     */
    private final List selected = new ArrayList();

    /**
     * Stored as the tag of reusable row views; getChildView treats a view without a tag as not
     * reusable and inflates a new one.
     */
    public static class PositionTag {
        private final int childPosition;
        private final int groupPosition;

        PositionTag(int groupPosition, int childPosition) {
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        int getGroupPosition() {
            return this.groupPosition;
        }

        int getChildPosition() {
            return this.childPosition;
        }
    }

    /**
     * isSelectionEnabled is asked each time a group-1 row is bound; onSelectionStarted fires when
     * the selection grows from zero to one item, and onSelectionEmpty when it drops to zero or is
     * cleared.
     */
    public interface SelectionCallback {
        boolean isSelectionEnabled();

        void onSelectionEmpty();

        void onSelectionStarted();
    }

    /**
     * The rows list is stored as given, not copied, so removeSelectedRows and setRowMemo change
     * the caller's list. locked must not be null, because it is unboxed.
     */
    SelectableExpandableAdapter(Context context, SelectionCallback callback, boolean readOnly, Boolean locked, List<Annotation> rows, boolean enabled) {
        this.context = context;
        this.callback = callback;
        this.readOnly = readOnly;
        this.locked = locked.booleanValue();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.enabled = enabled;
        Map<String, Object> group0 = new HashMap<>();
        group0.put("title", context.getString(R.string.list_group_mode));
        List<String> modeRows = new ArrayList<>();
        modeRows.add(context.getString(R.string.list_row_normal));
        modeRows.add(context.getString(R.string.list_row_night));
        group0.put("rows", modeRows);
        this.groups.add(group0);
        Map<String, Object> group1 = new HashMap<>();
        group1.put("title", context.getString(R.string.list_group_mypage));
        group1.put("rows", rows);
        this.groups.add(group1);
    }

    /**
     * Returns the live selection list, so changes made through it bypass the callback.
     */
    final List getSelected() {
        return this.selected;
    }

    public String getGroupTitle(int groupPosition) {
        return (String) this.groups.get(groupPosition).get("title");
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The map stores values as Object, so the rows entry is cast back to a List.
        return ((List) this.groups.get(groupPosition).get("rows")).size();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return ((List) this.groups.get(groupPosition).get("rows")).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions within a group, so the same id appears in both groups.
        return childPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        // The header row always gets a fresh view from its own layout and no tag, so the reuse
        // check below never hands it to a normal row.
        if (groupPosition == 0 && childPosition == 0) {
            view = this.inflater.inflate(R.layout.list_header_view, parent, false);
            if (!this.enabled) {
                setupHeaderCheck(view);
            } else {
                // With enabled set, no listener is attached, so the header checkbox stays
                // unchanged and inert.
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                view.setEnabled(false);
                view.setOnClickListener(null);
                ((TextView) view.findViewById(R.id.row_content)).setTextColor(Color.GRAY);
                checkBox.setEnabled(false);
            }
        } else {
            // A recycled view whose tag is null, such as the header or a greyed mode row, is
            // replaced rather than rebound.
            if (view == null || view.getTag() == null) {
                view = this.inflater.inflate(R.layout.list_row_view, parent, false);
            }
            // With enabled set, the second mode row is greyed out. It is bound like other rows but
            // keeps no tag, so its grey view is replaced rather than reused.
            if (this.enabled && groupPosition == 0 && 1 == childPosition) {
                bindChild(view, groupPosition, childPosition);
                view.setTag(null);
                view.setEnabled(false);
                ((TextView) view.findViewById(R.id.row_content)).setTextColor(Color.GRAY);
            } else {
                bindChild(view, groupPosition, childPosition);
                view.setTag(new PositionTag(groupPosition, childPosition));
            }
        }
        // Text is set after binding because group 0 holds plain strings and group 1 holds
        // Annotation objects.
        if (groupPosition == 0) {
            ((TextView) view.findViewById(R.id.row_content)).setText((String) getChild(groupPosition, childPosition));
        } else if (groupPosition == 1) {
            Annotation row = (Annotation) getChild(groupPosition, childPosition);
            String contentText = row.getText();
            String ranges = row.getRanges();
            // Address and date are filled only for rows with ranges; with no progress, the address
            // shows the not-available string instead of a percentage.
            if (ranges != null) {
                Double progress = row.getProgress();
                if (progress == null) {
                    ((TextView) view.findViewById(R.id.row_address)).setText(this.context.getString(R.string.address_not_available));
                } else {
                    ((TextView) view.findViewById(R.id.row_address)).setText(row.getProgressPercent() + AppStrings.PROGRESS_SUFFIX);
                }
                ((TextView) view.findViewById(R.id.row_date)).setText(row.formatAddedAt(this.context.getApplicationContext()));
            }
            ((TextView) view.findViewById(R.id.row_memo)).setText(row.getMemo() == null ? null : row.getMemo().replace(AppStrings.MEMO_REMOVED, ""));
            ((TextView) view.findViewById(R.id.row_content)).setText(contentText);
            // A colour of -1 means a clear background.
            if (-1 != row.getColorArgb()) {
                ((TextView) view.findViewById(R.id.row_content)).setBackgroundColor(row.getColorArgb());
            } else {
                ((TextView) view.findViewById(R.id.row_content)).setBackgroundColor(Color.argb(0, 0, 0, 0));
            }
        } else {
            ((TextView) view.findViewById(R.id.row_content)).setText("");
        }
        return view;
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getGroupTitle(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            view = this.inflater.inflate(R.layout.list_group_view, parent, false);
        }
        ((TextView) view.findViewById(R.id.group_title)).setText(getGroupTitle(groupPosition));
        // Example: with 5 rows where the first has a null mark id, the count reads 4, then the
        // separator, then 50.
        if (groupPosition == 1) {
            int count = getChildrenCount(groupPosition);
            // The first row is not counted when it has no mark id.
            if (count > 0 && ((Annotation) getChild(1, 0)).isMarkIdNull()) {
                count--;
            }
            view.findViewById(R.id.note_count).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.note_count)).setText(count + AppStrings.COUNT_SEPARATOR + "50");
        } else {
            // Group 0 hides the count, which also resets a recycled view that group 1 had made
            // visible.
            view.findViewById(R.id.note_count).setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Sets checkbox visibility, icon visibility, row height and enabled state; text and colours
     * are filled afterwards by getChildView.
     */
    private void bindChild(View view, int groupPosition, int childPosition) {
        CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
        if (groupPosition == 1) {
            // Checkboxes appear only on group-1 rows that have ranges, and only while the callback
            // allows selection.
            boolean canSelect = this.callback.isSelectionEnabled();
            if (!canSelect) {
                checkbox.setVisibility(View.GONE);
            } else {
                Annotation row = (Annotation) ((List) this.groups.get(1).get("rows")).get(childPosition);
                String ranges = row.getRanges();
                if (ranges == null) {
                    checkbox.setVisibility(View.GONE);
                } else {
                    checkbox.setVisibility(View.VISIBLE);
                    setupCheckBox(checkbox, row);
                }
            }
        } else {
            checkbox.setVisibility(View.GONE);
        }
        if (groupPosition == 1) {
            Annotation row = (Annotation) getChild(groupPosition, childPosition);
            String ranges = row.getRanges();
            if (ranges != null) {
                view.findViewById(R.id.row_memo_icon).setVisibility(View.VISIBLE);
                view.findViewById(R.id.note_mp).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.row_memo_icon).setVisibility(View.GONE);
                view.findViewById(R.id.note_mp).setVisibility(View.GONE);
            }
        } else {
            view.findViewById(R.id.row_memo_icon).setVisibility(View.GONE);
            view.findViewById(R.id.note_mp).setVisibility(View.GONE);
            // getChildView sets backgrounds only for group 1, so a recycled view moving into group
            // 0 would otherwise keep a row's highlight colour.
            view.findViewById(R.id.row_content).setBackgroundColor(Color.argb(0, 0, 0, 0));
        }
        Annotation row = null;
        if (1 == groupPosition) {
            row = (Annotation) getChild(groupPosition, childPosition);
        }
        // Group-1 rows without ranges grow to fit their text over many lines; other rows are
        // clipped to one ellipsized line.
        if (row != null && row.getRanges() == null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            view.findViewById(R.id.list_row_view_layout).setLayoutParams(params);
            ((TextView) view.findViewById(R.id.row_content)).setMaxLines(Integer.MAX_VALUE);
            ((TextView) view.findViewById(R.id.row_content)).setSingleLine(false);
            ((TextView) view.findViewById(R.id.row_content)).setEllipsize(null);
        } else {
            // Example: on a screen with density 2.0, a mode row is 120 px tall and a group-1 row
            // with ranges is 160 px.
            float density = this.context.getResources().getDisplayMetrics().density;
            int height = 60;
            if (row != null) {
                height = 80;
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (density * height));
            view.findViewById(R.id.list_row_view_layout).setLayoutParams(params);
            ((TextView) view.findViewById(R.id.row_content)).setMaxLines(1);
            ((TextView) view.findViewById(R.id.row_content)).setSingleLine(true);
            ((TextView) view.findViewById(R.id.row_content)).setEllipsize(TextUtils.TruncateAt.END);
        }
        // When none of readOnly, locked or enabled is set, the enabled state is left as the
        // recycled view already had it.
        if (!this.readOnly && !this.locked && !this.enabled) {
            return;
        }
        // With any of those flags set, the second mode row is disabled and every other row is
        // enabled.
        if (groupPosition == 0 && 1 == childPosition) {
            view.setEnabled(false);
            view.findViewById(R.id.row_content).setEnabled(false);
        } else {
            view.setEnabled(true);
            view.findViewById(R.id.row_content).setEnabled(true);
        }
    }

    /**
     * The application context must be an ApplicationStatus, since it is cast to one to reach the
     * viewer settings.
     */
    private void setupHeaderCheck(View view) {
        CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
        // Detaching the listener first keeps setChecked from writing the stored value straight
        // back to the settings.
        checkbox.setOnCheckedChangeListener(null);
        checkbox.setChecked(((ApplicationStatus) this.context.getApplicationContext()).getViewerSettings().isSyncMarking());
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((ApplicationStatus) SelectableExpandableAdapter.this.context.getApplicationContext()).getViewerSettings().setSyncMarking(isChecked);
            }
        });
        // Only called when enabled is false, so in practice readOnly or locked decides whether the
        // header is disabled.
        if (this.readOnly || this.locked || this.enabled) {
            view.setEnabled(false);
            view.findViewById(R.id.row_content).setEnabled(false);
            checkbox.setEnabled(false);
            return;
        }
        view.setEnabled(true);
        view.findViewById(R.id.row_content).setEnabled(true);
        checkbox.setEnabled(true);
    }

    private void setupCheckBox(CheckBox checkbox, final Annotation bean) {
        // Detaching first keeps setChecked on a recycled view from firing select or deselect for
        // the previous row's Annotation.
        checkbox.setOnCheckedChangeListener(null);
        checkbox.setChecked(isSelected(bean));
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SelectableExpandableAdapter.this.select(bean);
                } else {
                    SelectableExpandableAdapter.this.deselect(bean);
                }
            }
        });
    }

    /**
     * Linear scan using equals, so equal but distinct Annotation objects count as selected.
     */
    private boolean isSelected(Annotation memo) {
        Iterator iterator = this.selected.iterator();
        while (iterator.hasNext()) {
            boolean equal = memo.equals(iterator.next());
            if (equal) {
                return true;
            }
        }
        return false;
    }

    private void select(Annotation memo) {
        // Since add on a list returns true, onSelectionStarted fires exactly when this item makes
        // the size one.
        boolean added = this.selected.add(memo);
        if (!added) {
            return;
        }
        int size = this.selected.size();
        if (1 == size) {
            this.callback.onSelectionStarted();
        }
    }

    private void deselect(Annotation memo) {
        // Removes only the first equal element; onSelectionEmpty fires only when that removal
        // leaves the list empty.
        boolean removed = this.selected.remove(memo);
        if (!removed) {
            return;
        }
        if (0 == this.selected.size()) {
            this.callback.onSelectionEmpty();
        }
    }

    /**
     * Each selected Annotation removes the first equal row from the group-1 list, and
     * clearSelection then fires onSelectionEmpty.
     */
    void removeSelectedRows() {
        List<Annotation> rows = (List) this.groups.get(1).get("rows");
        Iterator iterator = this.selected.iterator();
        while (iterator.hasNext()) {
            rows.remove(iterator.next());
        }
        clearSelection();
    }

    void clearSelection() {
        // onSelectionEmpty fires here even when the selection was already empty.
        this.selected.clear();
        this.callback.onSelectionEmpty();
    }

    public void setRows(List<Annotation> list) {
        // Replaces only the group-1 list; the current selection is kept and may refer to rows not
        // in the new list.
        this.groups.get(1).put("rows", list);
    }

    void setRowMemo(int position, String memo) {
        List<Annotation> rows = (List) this.groups.get(1).get("rows");
        // position indexes the group-1 list directly, so an out-of-range value throws
        // IndexOutOfBoundsException.
        Annotation row = rows.get(position);
        row.setMemo(memo);
    }
}
