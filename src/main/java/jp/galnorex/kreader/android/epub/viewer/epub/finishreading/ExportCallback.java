/*
 * Receives the result of the follow-status update and reports it through the view model's uiState:
 * an error state with its code, or a success state after the checked flags are written into the
 * items. Either way, it then posts a ResetRunnable to the main looper, which sets the state back
 * to idle.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import android.os.Handler;
import android.os.Looper;

import follow.AuthorFollowApi;

class ExportCallback implements AuthorFollowApi.Callback {
    final ChecklistViewModel viewModel;

    ExportCallback(ChecklistViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public static void runResetState(ExportCallback callback) {
        callback.resetState();
    }

    private void resetState() {
        viewModel.uiState.postValue(new ChecklistViewModel.UiState.IdleState());
    }

    // Returns the UI state to idle on the main thread.
    private void postCompletion() {
        new Handler(Looper.getMainLooper()).post(new ResetRunnable(this));
    }

    @Override
    public void onError(int code) {
        viewModel.uiState.postValue(new ChecklistViewModel.UiState.ErrorState(code));
        postCompletion();
    }

    @Override
    public void onSuccess() {
        viewModel.uiState.postValue(new ChecklistViewModel.UiState.SuccessState());
        // Only success writes the flags back, so a failed export leaves the items' follow flags
        // unchanged.
        viewModel.applyToItems();
        postCompletion();
    }

}
