/*
 * Joins several RecyclerView adapters into one list by placing their items end to end, in section
 * order. A global position becomes a section plus a local position by walking the sections and
 * adding up their item counts. Binding, holder callbacks and attach or detach calls then go to
 * that section's adapter. Each section observes its own adapter and shifts that adapter's change
 * events by the section's start position. Child view types are renumbered with one counter shared
 * by all sections, so onCreateViewHolder can tell which adapter owns a type.
 */
package app.bookshelf.ui;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MergeAdapter extends RecyclerView.Adapter {

    private Context context;

    /**
     * Ordered AdapterEntry objects; list order is display order, and each section's items begin
     * right after the previous section's last item.
     */
    protected ArrayList sections = new ArrayList();
    /**
     * Last merged view type handed out; it is incremented before use, so the first type issued is
     * 1 and no two issued types are equal.
     */
    private int nextViewType = 0;

    public MergeAdapter(Context context) {
        this.context = context;
    }

    /**
     * Returns the global position of the section's first item by adding up the counts of the
     * sections before it, or -1 if the entry is not listed; with counts 3 and 5, the second
     * section starts at 3.
     */
    private int indexOfAdapter(AdapterEntry adapterEntry) {
        int globalPosition = 0;
        int count = sections.size();
        for (int i = 0; i < count; i++) {
            AdapterEntry current = ((AdapterEntry) sections.get(i));
            int adapterCount = current.adapter.getItemCount();
            if (current == adapterEntry) {
                return globalPosition;
            }
            globalPosition += adapterCount;
        }
        return -1;
    }

    public void insertAdapter(int index, RecyclerView.Adapter adapter) {
        insertAdapterAndNotify(index, adapter, true);
    }

    public void insertAdapterAndNotify(int index, RecyclerView.Adapter adapter, boolean notify) {
        AdapterEntry adapterEntry = new AdapterEntry(adapter);

        // The entry must be in sections before its start is computed below; index follows List.add
        // rules, so it must lie between 0 and the current section count.
        sections.add(index, adapterEntry);

        // From here on the entry relays the child adapter's own change events, shifted to merged
        // positions.
        adapter.registerAdapterDataObserver(adapterEntry);

        // With notify true, only the new section's range is announced at its global start;
        // otherwise the whole list is refreshed.
        if (notify) {
            notifyItemRangeInserted(indexOfAdapter(adapterEntry), adapter.getItemCount());
        } else {
            notifyDataSetChanged();
        }
    }

    public void addAdapter(RecyclerView.Adapter adapter) {
        // Appends as the last section, so its items follow all existing ones.
        insertAdapter(sections.size(), adapter);
    }

    /*
     * Finds the section holding the given position and stores the
     * position relative to that section in the entry.
     */
    public AdapterEntry findEntry(int globalPosition) {
        int count = sections.size();
        int adapterStartPosition = 0;
        for (int i = 0; i < count; i++) {
            AdapterEntry entry = ((AdapterEntry) sections.get(i));
            int adapterEndPosition = adapterStartPosition + entry.adapter.getItemCount();
            // Sections are walked in order, so earlier ranges are already excluded and only the
            // upper bound needs checking; with counts 3 and 5, position 4 fails 4<3, then passes
            // 4<8 and gets local position 1.
            if (globalPosition >= 0 && globalPosition < adapterEndPosition) {
                // The local position is stored on the shared entry, not returned, so the caller
                // must read it before another findEntry call overwrites it.
                entry.localPosition = globalPosition - adapterStartPosition;
                return entry;
            }
            adapterStartPosition = adapterEndPosition;
        }

        // Reached for negative positions and for positions at or beyond the total item count.
        return (null);
    }

    @Override
    public int getItemCount() {
        // Summed from the child adapters on each call, so no cached total can go stale.
        int total = 0;
        for (Object aSectionList : sections) {
            AdapterEntry entry = ((AdapterEntry) aSectionList);
            total += entry.adapter.getItemCount();
        }
        return (total);
    }

    @Override
    public long getItemId(int position) {
        // The global position itself is the id, so an item's id changes when items before it are
        // inserted or removed.
        return (position);
    }

    /*
     * Each section's own view types are mapped to view types that are
     * unique within this adapter; the mapping is kept per section.
     */

    @Override
    public int getItemViewType(int position) {
        AdapterEntry entry = findEntry(position);
        int actualType = entry.adapter.getItemViewType(entry.localPosition);
        // A child type this section has seen before maps back to the merged type it was given
        // then, found by scanning the mapping for a matching value.
        boolean found = entry.viewTypes.containsValue(actualType);
        if (found) {
            for (Object o : entry.viewTypes.entrySet()) {
                Map.Entry typeEntry = (Map.Entry) o;
                int adapterViewType = (Integer) typeEntry.getValue();
                if (adapterViewType == actualType) {
                    return ((Integer) typeEntry.getKey());
                }
            }
        }

        // An unseen child type gets the next counter value; two sections that both use child type
        // 0 receive merged types 1 and 2, which keeps their holders apart.
        int typeTowardRecyclerView = ++nextViewType;
        entry.viewTypes.put(typeTowardRecyclerView, actualType);
        return (nextViewType);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Each child adapter learns of the same RecyclerView, so its own attach logic runs too.
        for (Object aSectionList : sections) {
            AdapterEntry entry = ((AdapterEntry) aSectionList);
            entry.adapter.onAttachedToRecyclerView(recyclerView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AdapterEntry entry = findEntry(position);
        entry.adapter.onBindViewHolder(holder, entry.localPosition);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position,
                                 List payloads) {
        AdapterEntry entry = findEntry(position);
        entry.adapter.onBindViewHolder(holder, entry.localPosition, payloads);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int actualViewType) {
        // Sections are searched in order for the one that issued this merged type, and its adapter
        // builds the holder with its original child type; null results if no section knows the
        // type.
        for (Object aSectionList : sections) {
            AdapterEntry entry = ((AdapterEntry) aSectionList);
            if (entry != null) {
                if (entry.viewTypes.containsKey(actualViewType)) {
                    return (entry.adapter.onCreateViewHolder(parent, (Integer) entry.viewTypes.get(actualViewType)));
                }
            }
        }
        return (null);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        for (Object aSectionList : sections) {
            AdapterEntry entry = ((AdapterEntry) aSectionList);
            entry.adapter.onDetachedFromRecyclerView(recyclerView);
        }
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        // The holder's current adapter position finds its section; a position of -1 (no position)
        // or one past the end finds none, and the default handling decides instead.
        AdapterEntry entry = findEntry(holder.getAdapterPosition());
        if (entry == null) {
            return (super.onFailedToRecycleView(holder));
        }

        return (entry.adapter.onFailedToRecycleView(holder));
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Skipped when the holder's position no longer falls in any section.
        AdapterEntry entry = findEntry(holder.getAdapterPosition());
        if (entry == null) {
            return;
        }
        entry.adapter.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        AdapterEntry entry = findEntry(holder.getAdapterPosition());
        if (entry == null) {
            return;
        }
        entry.adapter.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        AdapterEntry entry = findEntry(holder.getAdapterPosition());
        if (entry == null) {
            return;
        }
        entry.adapter.onViewRecycled(holder);
    }

    /**
     * Ties one child adapter to the merged adapter: it holds the section's view-type mapping and
     * its latest looked-up local position, and as an observer it converts the child's change
     * events to merged positions.
     */
    public class AdapterEntry extends RecyclerView.AdapterDataObserver {

        @SuppressWarnings("rawtypes")
        public final RecyclerView.Adapter adapter;
        public int localPosition = 0;
        /**
         * Merged view type mapped to the child adapter's own view type.
         */
        public Map viewTypes = new HashMap();

        @SuppressWarnings("rawtypes")
        public AdapterEntry(RecyclerView.Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onChanged() {
            // A full change in one child refreshes the whole merged list, since no range is given.
            MergeAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            // The section start is looked up when the event arrives, so current sizes of earlier
            // sections count; with start 3, a change at local 2 becomes merged position 5.
            int offset = indexOfAdapter(this);
            MergeAdapter.this.notifyItemRangeChanged(positionStart + offset, itemCount);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            int offset = indexOfAdapter(this);
            MergeAdapter.this.notifyItemRangeInserted(positionStart + offset, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            int offset = indexOfAdapter(this);
            MergeAdapter.this.notifyItemRangeRemoved(positionStart + offset, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            super.onItemRangeMoved(fromPosition, toPosition, itemCount);
            int offset = indexOfAdapter(this);
            // Both ends are shifted by the same start, because the move stays inside one section.
            MergeAdapter.this.notifyItemMoved(fromPosition + offset, toPosition + offset);
        }
    }
}
