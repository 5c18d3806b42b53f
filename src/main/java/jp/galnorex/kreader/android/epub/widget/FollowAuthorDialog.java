/*
 * Shows a bottom sheet with a checklist whose rows come from a ChecklistViewModel shared across
 * the hosting activity, and posts the user's choice back to the parent fragment manager.
 * ItemAdapter reads rows through ViewModelDataSource, which forwards each call to the dialog's
 * viewModel field, so onCreateView must set that field before the list is first bound. Two
 * observers built with this dialog receive the view model's live data, and outside listener
 * classes reach the private handlers through the static dispatch and on methods. The follow button
 * exports the selection, and the result of that export comes back as a UiState. Success or cancel
 * is sent as a fragment result under "FollowAuthorDialog.request_key", and the sheet then hides.
 */
package jp.galnorex.kreader.android.epub.widget;

import jp.galnorex.kreader.android.epub.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import alert.ResetDialogs;
import app.dialog.BooleanArrayObserver;
import app.dialog.FollowAuthorNegativeClickListener;
import app.dialog.FinishReadingObserver;
import app.dialog.FollowAuthorFollowClickListener;
import jp.galnorex.kreader.android.epub.viewer.epub.finishreading.ChecklistViewModel;

public class FollowAuthorDialog extends BaseBottomSheetDialog {
    /**
     * Stays null until onCreateView runs with an activity, and every ViewModelDataSource call
     * dereferences it.
     */
    private ChecklistViewModel viewModel = null;
    /**
     * Built at construction, but it reads nothing until it is bound, because its data source looks
     * up viewModel at call time.
     */
    private final ItemAdapter adapter = new ItemAdapter(new ViewModelDataSource());
    private Button followButton = null;
    /**
     * Set from anyChecked() when the view is created. It picks the button label and is reported
     * unchanged in the success result.
     */
    private boolean isUpdate = false;

    public FollowAuthorDialog() {
        super(null, null, null, true);
    }

    /**
     * These static forwarders and the on-prefixed ones near the end of the class give outside
     * classes a way to reach the private handlers. Each pair leads to the same method.
     */
    public static void dispatchFinishState(FollowAuthorDialog dialog, ChecklistViewModel.UiState uiState) {
        dialog.applyFinishState(uiState);
    }

    public static void dispatchCheckedItems(FollowAuthorDialog dialog, boolean[] checkedItems) {
        dialog.refreshList(checkedItems);
    }

    public static void dispatchPostClick(FollowAuthorDialog dialog, FragmentActivity activity, View v) {
        dialog.subscribe(activity, v);
    }

    public static void dispatchCancelClick(FollowAuthorDialog dialog, View v) {
        dialog.onCancelClick(v);
    }

    /**
     * Uses one layout with two alternative children. bind shows the checklist row and unbind shows
     * the empty placeholder, so a recycled holder always switches both visibilities.
     */
    private static class ItemHolder extends RecyclerView.ViewHolder {
        public ItemHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_header_checklist_item, parent, false));
        }

        @SuppressLint("SetTextI18n")
        void bind(String title, boolean checked, View.OnClickListener listener) {
            itemView.findViewById(R.id.empty_item).setVisibility(View.GONE);
            itemView.findViewById(R.id.checklist_item).setVisibility(View.VISIBLE);
            TextView view = itemView.findViewById(R.id.checklist_item_title);
            view.setText(title);
            CheckBox checkbox = itemView.findViewById(R.id.checklist_item_checkbox);
            checkbox.setChecked(checked);
            // The checkbox is not clickable, so taps reach the row's listener. The box changes
            // only when the row is bound again.
            checkbox.setClickable(false);
            itemView.setOnClickListener(listener);
        }

        /**
         * Used for the leading row at position 0. The click listener is cleared so that a recycled
         * item holder cannot toggle an index after it becomes the header.
         */
        void unbind() {
            itemView.findViewById(R.id.empty_item).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.checklist_item).setVisibility(View.GONE);
            itemView.setOnClickListener(null);
        }
    }

    static class ItemAdapter extends RecyclerView.Adapter {
        private final DataSource dataSource;

        interface DataSource {
            void toggle(int index);

            String getTitle(int index);

            boolean isChecked(int index);

            int getCount();
        }

        ItemAdapter(DataSource dataSource) {
            this.dataSource = dataSource;
        }

        public static void dispatchItemClick(ItemAdapter adapter, int index, View v) {
            adapter.toggleItem(index, v);
        }

        @Override
        public int getItemCount() {
            // One extra row for the leading placeholder. Three checklist items give four rows.
            return dataSource.getCount() + 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemHolder) holder, position);
        }

        public ItemHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemHolder(parent);
        }

        public void bindItem(ItemHolder holder, int position) {
            if (position == 0) {
                holder.unbind();
                return;
            }
            // Shifts past the placeholder row, so position 3 maps to item index 2.
            int index = position - 1;
            holder.bind(dataSource.getTitle(index), dataSource.isChecked(index), new ItemClickListener(this, index));
        }

        /**
         * Changes only the view model. The adapter does not notify itself here, and rows are
         * redrawn when refreshList calls notifyDataSetChanged.
         */
        private void toggleItem(int index, View v) {
            dataSource.toggle(index);
        }
    }

    /**
     * An inner class, so it reads the dialog's current viewModel on every call rather than a
     * captured copy.
     */
    private class ViewModelDataSource implements ItemAdapter.DataSource {
        @Override
        public void toggle(int index) {
            viewModel.toggle(index);
        }

        @Override
        public String getTitle(int index) {
            return viewModel.getItemTitle(index);
        }

        @Override
        public boolean isChecked(int index) {
            return viewModel.isChecked(index);
        }

        @Override
        public int getCount() {
            return viewModel.getCount();
        }
    }

    @Override
    void onBindView(Context context, View view) {
    }

    /**
     * A code of -1 marks cancel. sendUpdateResult uses 0 and adds the is-update flag.
     */
    private void sendCancelResult() {
        Bundle result = new Bundle();
        result.putInt("FollowAuthorDialog.result_key", -1);
        sendResult(result);
    }

    private void sendUpdateResult(boolean isUpdate) {
        Bundle result = new Bundle();
        result.putInt("FollowAuthorDialog.result_key", 0);
        result.putBoolean("result_key_is_update_bool", isUpdate);
        sendResult(result);
    }

    /**
     * getParentFragmentManager throws when the fragment is not attached, and that exception is
     * swallowed. The sheet is hidden whether or not the result was delivered.
     */
    private void sendResult(Bundle result) {
        try {
            getParentFragmentManager().setFragmentResult("FollowAuthorDialog.request_key", result);
        } catch (Exception ignored) {
        }
        hideSheet();
    }

    public void show(FragmentManager fragmentManager) {
        this.show(fragmentManager, "FollowAuthorDialog");
    }

    public static FollowAuthorDialog newInstance() {
        return new FollowAuthorDialog();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FragmentActivity activity = this.getActivity();
        // Without an activity there is no view model. viewModel stays null and the base view is
        // returned.
        if (activity == null) return super.onCreateView(inflater, container, savedInstanceState);

        // Scoped to the activity, so the same instance survives this dialog and is shared with
        // other fragments of that activity.
        this.viewModel = new ViewModelProvider(activity).get(ChecklistViewModel.class);
        // Syncs first so that anyChecked reflects the current items when it decides between follow
        // and update mode.
        this.viewModel.syncFromItems();
        isUpdate = viewModel.anyChecked();
        // Both observers are bound to this dialog's lifecycle and stop once it is destroyed.
        viewModel.getCheckedLiveData().observe(this, new BooleanArrayObserver(this));
        viewModel.getUiStateLiveData().observe(this, new FinishReadingObserver(this));
        @SuppressLint("InflateParams") View view = LayoutInflater.from(activity).inflate(R.layout.dialog_check_list, null);
        RecyclerView recyclerView = view.findViewById(R.id.check_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(this.adapter);
        view.findViewById(R.id.btn_cancel).setOnClickListener(new FollowAuthorNegativeClickListener(this));
        followButton = view.findViewById(R.id.btn_post);
        followButton.setOnClickListener(new FollowAuthorFollowClickListener(this, activity));
        if (!isUpdate) {
            followButton.setText(R.string.header_title_follow_author);
        } else {
            followButton.setText(R.string.authoer_update_btn_cancel_following);
        }

        // Starts disabled. Only refreshList enables it, once hasChanges reports a difference.
        setButtonEnabled(followButton, false);
        return view;
    }

    private void refreshList(boolean[] checkedItems) {
        this.adapter.notifyDataSetChanged();
        setButtonEnabled(followButton, viewModel.hasChanges());
    }

    /**
     * Success sends the update result and closes the sheet. An error shows a dialog and leaves the
     * sheet open. Any other state is ignored.
     */
    private void applyFinishState(ChecklistViewModel.UiState uiState) {
        if (uiState instanceof ChecklistViewModel.UiState.SuccessState) {
            sendUpdateResult(isUpdate);
        } else if (uiState instanceof ChecklistViewModel.UiState.ErrorState) {
            int caption = ((ChecklistViewModel.UiState.ErrorState) uiState).code;
            showErrorMessage(caption);
        }
    }

    private void onCancelClick(View v) {
        sendCancelResult();
    }

    private void subscribe(FragmentActivity activity, View v) {
        viewModel.exportSelected(activity);
    }

    /**
     * A disabled button is dimmed to 38% opacity, and an enabled one is restored to full opacity.
     */
    private void setButtonEnabled(Button button, boolean enabled) {
        button.setEnabled(enabled);
        if (!enabled) {
            button.setAlpha(0.38f);
        } else {
            button.setAlpha(1.0f);
        }
    }

    private void showErrorMessage(int caption) {
        Context context = this.getContext();
        // Without an attached context no dialog can be shown, so the error is dropped.
        if (context == null) return;
        // Code 400 gets its own dialog, and every other code shares the generic error dialog.
        if (caption == 400) {
            ResetDialogs.showBadRequestDialog(context);
        } else {
            ResetDialogs.showErrorDialog(context);
        }

    }

    public static void onFollowClick(FollowAuthorDialog dialog, FragmentActivity activity, View view) {
        dialog.subscribe(activity, view);
    }

    public static void onNegativeClick(FollowAuthorDialog dialog, View view) {
        dialog.onCancelClick(view);
    }

    public static void onFollowUpdated(FollowAuthorDialog dialog, boolean[] checkedItems) {
        dialog.refreshList(checkedItems);
    }

    public static void onFinishState(FollowAuthorDialog dialog, ChecklistViewModel.UiState uiState) {
        dialog.applyFinishState(uiState);
    }
}
