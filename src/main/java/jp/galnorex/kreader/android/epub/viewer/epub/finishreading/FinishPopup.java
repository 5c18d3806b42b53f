/*
 * Shows an end-of-reading popup with restart, bookshelf and next-book buttons. showAt binds each
 * button through a wrapper that first dismisses the popup. It hides the next-book button when the
 * product's description is a server error code or the product is downloaded. A call while the
 * popup is showing dismisses it instead of showing it again. findWindowView unwraps the context to
 * find an activity's decor view to use as the window anchor.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.finishreading;

import app.bookshelf.ui.BookInfoSource;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import jp.galnorex.kreader.android.R;
import jp.galnorex.kreader.android.epub.support.StatusCodes;

class FinishPopup extends PopupWindow {

    interface PopupActions {
        void onRestart();
        void onNextBook();
        void onBookshelf();
    }

    /**
     * Focusable and outside-touchable, so a touch outside the popup can close it; the layout and
     * animation are given as raw resource ids.
     */
    FinishPopup(Context context) {
        super(context);

        setContentView(LayoutInflater.from(context).inflate(2131493064, null));
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(null);
        setAnimationStyle(2131820548);
    }

    /**
     * x and y are offsets from the top-end corner of the anchor's window, because of the TOP | END
     * gravity.
     */
    public void showAt(BookInfoSource product, int x, int y, PopupActions actions) {
        View locationReferenceView = getContentView();

        // Without inflated content there are no buttons to bind, so nothing is shown.
        if (locationReferenceView == null) return;

        PopupActions wrappedActions = wrapActions(actions);

        View btnRestart = locationReferenceView.findViewById(R.id.btn_restart);
        btnRestart.setOnClickListener((view) -> invokeRestart(wrappedActions, view));

        View btnBookshelf = locationReferenceView.findViewById(R.id.btn_bookshelf);
        btnBookshelf.setOnClickListener((view) -> invokeBookshelf(wrappedActions, view));

        View btnNextBook = locationReferenceView.findViewById(R.id.btn_next_book);
        // Both conditions lead to the same result: the button is hidden and its listener is
        // removed.
        if (StatusCodes.isServerErrorCode(product.getDescription()) || product.isDownloaded()) {
            btnNextBook.setVisibility(View.GONE);
            btnNextBook.setOnClickListener(null);
        } else {
            btnNextBook.setVisibility(View.VISIBLE);
            btnNextBook.setOnClickListener((view) -> invokeNextBook(wrappedActions, view));
        }

        setElevation(8);

        // The listeners are rebound on every call, but a call while showing closes the popup, so
        // repeated calls alternate between showing and hiding.
        if (!isShowing()) {
            View windowView = findWindowView(locationReferenceView.getContext());
            // Falls back to the content view itself when no activity is found in the context
            // chain.
            showAtLocation(windowView != null ? windowView : locationReferenceView,
                    Gravity.TOP | Gravity.END, x, y);
        } else {
            dismiss();
        }
    }

    // Returns the decor view of the hosting activity's window, or null if there is none.
    private static View findWindowView(Context context) {
        // Walks through base contexts until an Activity is found or a context that is not a
        // wrapper is reached; for a theme wrapper around an Activity, this takes one step.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return ((Activity) context).getWindow().getDecorView();
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * The view argument is unused; only the action is forwarded.
     */
    static void invokeRestart(PopupActions actions, View view) {
        actions.onRestart();
    }

    static void invokeBookshelf(PopupActions actions, View view) {
        actions.onBookshelf();
    }

    static void invokeNextBook(PopupActions actions, View view) {
        actions.onNextBook();
    }

    // Dismisses the popup before forwarding each action.
    private PopupActions wrapActions(PopupActions actions) {
        return new PopupActions() {
            @Override
            public void onRestart() {
                // Closing first means callers never have to dismiss the popup themselves after
                // handling a button.
                FinishPopup.this.dismiss();
                actions.onRestart();
            }

            @Override
            public void onNextBook() {
                FinishPopup.this.dismiss();
                actions.onNextBook();
            }

            @Override
            public void onBookshelf() {
                FinishPopup.this.dismiss();
                actions.onBookshelf();
            }
        };
    }

}
