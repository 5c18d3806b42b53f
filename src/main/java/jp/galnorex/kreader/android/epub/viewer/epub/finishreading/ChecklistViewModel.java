/*
 * Holds a list of authors and a matching array of checked flags, and exposes both to a UI through
 * LiveData. The flags start as each author's follow flag. toggle edits them, and hasChanges
 * compares them against the authors. exportSelected sends every author id with its flag to
 * AuthorFollowApi and posts a loading state; ExportCallback then reports the outcome through
 * uiState. On success, ExportCallback also copies the flags into the authors via applyToItems. The
 * list and the array share indices, so index i of one always describes index i of the other.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.LiveData;

import follow.AuthorFollowApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChecklistViewModel extends ViewModel {

    /**
     * Package-private so that ExportCallback can post states to it; it starts in the idle state.
     */
    final MutableLiveData<UiState> uiState = new MutableLiveData<>(new UiState.IdleState());
    /**
     * Holds one flag per item, in the same order as the items list.
     */
    private final MutableLiveData<boolean[]> checkedStates;
    private final LiveData<List<ProductInfo.AuthorInfo>> items;

    public ChecklistViewModel(List<ProductInfo.AuthorInfo> initialItems) {
        // A null list is treated as empty, so the count is 0 and every loop below does nothing.
        if (initialItems == null) {
            initialItems = new ArrayList<>();
        }
        this.items = new MutableLiveData<>(initialItems);

        // The flags are seeded from the stored follow flags, so hasChanges is false right after
        // construction.
        boolean[] checked = new boolean[initialItems.size()];
        for (int i = 0; i < initialItems.size(); i++) {
            checked[i] = initialItems.get(i).isFollow();
        }
        this.checkedStates = new MutableLiveData<>(checked);
    }

    private List<ProductInfo.AuthorInfo> getItems() {
        return items.getValue();
    }

    private boolean[] getCheckedStates() {
        return checkedStates.getValue();
    }

    public int getCount() {
        return getItems().size();
    }

    public String getItemTitle(int index) {
        List<ProductInfo.AuthorInfo> value = getItems();
        // An out-of-range index yields null instead of throwing.
        if (index < 0 || index >= value.size()) return null;
        return value.get(index).getAuthorName();
    }

    public LiveData<boolean[]> getCheckedLiveData() {
        return checkedStates;
    }

    public LiveData<UiState> getUiStateLiveData() { return uiState; }

    public boolean isChecked(int index) {
        boolean[] checked = getCheckedStates();

        // An out-of-range index reads as unchecked.
        if (index < 0 || index >= checked.length) return false;
        return checked[index];
    }

    /**
     * For example, follow flags [true, false] and checked [true, true] differ at index 1, so this
     * returns true.
     */
    public boolean hasChanges() {
        List<ProductInfo.AuthorInfo> items = getItems();
        boolean[] checked = getCheckedStates();

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isFollow() != checked[i]) return true;
        }
        return false;
    }

    /**
     * This reads the items' stored follow flags, not the pending checked array, so a toggle alone
     * does not change the result until applyToItems runs.
     */
    public boolean anyChecked() {
        for (ProductInfo.AuthorInfo item : getItems()) {
            if (item.isFollow()) return true;
        }
        return false;
    }

    /**
     * Discards pending toggles by copying the follow flags back, then publishes a new array so
     * observers see a changed value; setValue must run on the main thread.
     */
    public void syncFromItems() {
        List<ProductInfo.AuthorInfo> items = getItems();
        boolean[] checked = getCheckedStates();
        for (int i = 0; i < items.size(); i++) {
            checked[i] = items.get(i).isFollow();
        }
        checkedStates.setValue(Arrays.copyOf(checked, checked.length));
    }

    /**
     * The reverse of syncFromItems: it writes the flags into the item objects in place and posts
     * nothing; ExportCallback calls it only on success.
     */
    public void applyToItems() {
        List<ProductInfo.AuthorInfo> items = getItems();
        boolean[] checked = getCheckedStates();
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setFollow(checked[i]);
        }
    }

    public void toggle(int index) {
        boolean[] checked = getCheckedStates();

        if (index < 0 || index >= checked.length) return;
        // Flips the flag in place, then publishes a copy so observers receive a new array
        // reference.
        checked[index] = !checked[index];
        checkedStates.setValue(Arrays.copyOf(checked, checked.length));
    }

    public void exportSelected(Context context) {
        final List<ProductInfo.AuthorInfo> items = getItems();
        final boolean[] checked = getCheckedStates();
        final List<AuthorFollowApi.FollowEntry> toExport = new ArrayList<>();
        // Every item is sent, changed or not; a non-numeric author id throws here, before the
        // loading state is posted.
        for (int i = 0; i < items.size(); i++) {
            toExport.add(new AuthorFollowApi.FollowEntry(Integer.parseInt(items.get(i).getAuthorId()), checked[i]));
        }

        // postValue lets this be called off the main thread; the loading state is queued before
        // the request starts.
        uiState.postValue(new UiState.LoadingState());

        AuthorFollowApi.updateFollowStatus(context, toExport, new ExportCallback(this));
    }

    /**
     * Supplies the author list to the constructor, since this view model has no no-argument
     * constructor.
     */
    public static class ChecklistViewModelFactory implements ViewModelProvider.Factory {
        private final List<ProductInfo.AuthorInfo> items;

        public ChecklistViewModelFactory(List<ProductInfo.AuthorInfo> items) {
            this.items = items;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Only this view model can be built here; other classes are refused, as the default
            // factory method refuses them.
            if (modelClass.isAssignableFrom(ChecklistViewModel.class)) {
                return (T) new ChecklistViewModel(items);
            }
            throw new UnsupportedOperationException(modelClass.getName());
        }
    }

    /**
     * The private constructor means only the nested classes can extend it; ErrorState carries the
     * code passed to onError.
     */
    public abstract static class UiState {
        private UiState() {
        }

        public static final class SuccessState extends UiState {
            SuccessState() {
            }
        }

        public static final class ErrorState extends UiState {
            public final int code;

            ErrorState(int code) {
                this.code = code;
            }
        }

        public static final class LoadingState extends UiState {
            LoadingState() {
            }
        }

        public static final class IdleState extends UiState {
            IdleState() {
            }
        }
    }
}
