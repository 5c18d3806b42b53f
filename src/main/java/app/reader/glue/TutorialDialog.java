/*
 * Shows a full-screen, transparent tutorial dialog whose text, image and position depend on two
 * integers that newInstance stores in its arguments: a mode (0 on the first showing, 1 afterwards)
 * and a type (0 for gestures, 1 for navigation buttons). shouldShowTutorial reads a stored count
 * to decide whether to show the dialog at all. Repeated-mode windows are placed near the top when
 * the dialog is created, while first-time windows are centred by a runnable posted from
 * onCreateView. When the dialog appears, cancelling is blocked for two seconds and the stored
 * count is incremented.
 */
package app.reader.glue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.support.AppPreferences;
import jp.galnorex.kreader.android.epub.support.LayoutUtils;
import jp.galnorex.kreader.android.epub.viewer.epub.epubviewer.DisplayCutoutHelper;

/**
 * Dialog that shows a tutorial image with a hint text. The tutorial mode and type
 * stored in the arguments select the contents and the position of the window.
 */
public class TutorialDialog extends DialogFragment {
    /**
     * Argument keys written by newInstance; every reader falls back to 0 when a key is missing,
     * which means first-time mode and gesture type.
     */
    private final static String keyTutorialModeInt = "keyTutorialModeInt";
    private final static String keyTutorialTypeInt = "keyTutorialTypeInt";

    /**
     * Mode 0 means the first showing and type 0 means the gesture tutorial; these constants name
     * the other values.
     */
    private static final int TUTORIAL_MODE_REPEATED = 1;
    private static final int TUTORIAL_TYPE_NAVIGATION_BUTTONS = 1;

    public TutorialDialog() {
        // Required empty public constructor
    }

    /**
     * Reads the type key, so the count incremented depends on the type: type 0 bumps the
     * gesture-based count and type 1 the other one. Without a context or arguments, for example
     * once the fragment is detached, nothing is recorded.
     */
    private void saveTutorialState() {
        Context context = getContext();
        Bundle bundle = getArguments();
        if (context == null || bundle == null)
            return;

        int mode = bundle.getInt(keyTutorialTypeInt, 0);
        AppPreferences.incrementGestureTutorialCount(context, mode == 0);
    }

    /**
     * Example: with a count of 1 the tutorial shows, unless gestureBased is true and the device
     * uses button navigation, in which case only a count of 0 shows it; a count of 2 or more never
     * shows it.
     */
    public static boolean shouldShowTutorial(Context context, boolean gestureBased) {
        int count = AppPreferences.getGestureTutorialCount(context, gestureBased);

        if (gestureBased) {
            if (DisplayCutoutHelper.isButtonNavigation(context)) {
                return count == 0;
            }
        }
        return count < 2;
    }

    /**
     * Mode is 0 while the stored count for this kind is still 0, and 1 after that, so a later
     * showing switches to the repeated texts, images and placement.
     */
    public static TutorialDialog newInstance(Context context, boolean gesturesMode) {
        TutorialDialog result = new TutorialDialog();
        Bundle arg = new Bundle();
        boolean first_time = AppPreferences.getGestureTutorialCount(context, gesturesMode) == 0;
        arg.putInt(keyTutorialModeInt, first_time ? 0 : TUTORIAL_MODE_REPEATED);
        arg.putInt(keyTutorialTypeInt, gesturesMode ? 0 : TUTORIAL_TYPE_NAVIGATION_BUTTONS);
        result.setArguments(arg);
        return result;
    }

    /**
     * Acts only in repeated mode; first-time windows are positioned by centerWindow instead, once
     * the view has a height.
     */
    private void placeTopWindow(Window window) {
        Context context = getContext();
        Bundle bundle = getArguments();
        if (context == null || bundle == null)
            return;

        WindowManager.LayoutParams attributes = window.getAttributes();
        if (attributes == null)
            return;

        int mode = bundle.getInt(keyTutorialModeInt, 0);
        int sub_mode = bundle.getInt(keyTutorialTypeInt, 0);
        if (mode != TUTORIAL_MODE_REPEATED)
            return;

        attributes.width = WindowManager.LayoutParams.WRAP_CONTENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // 190dp from the top, minus the status bar
        attributes.y = LayoutUtils.dpToPx(context, 190f) - LayoutUtils.getStatusBarHeight(context);
        attributes.gravity = Gravity.TOP;
        // The gesture type also gets a 16dp horizontal offset with START gravity; the button type
        // keeps only TOP gravity and no x offset.
        if (sub_mode == 0) {
            attributes.x = LayoutUtils.dpToPx(context, 16f);
            attributes.gravity |= Gravity.START;
        }
    }

    /**
     * Acts only in first-time mode and needs the inflated view, because the view's height sets the
     * vertical offset.
     */
    private void centerWindow(Window window) {
        Context context = getContext();
        Bundle bundle = getArguments();
        View view = getView();
        if (context == null || bundle == null || view == null)
            return;

        WindowManager.LayoutParams attributes = window.getAttributes();
        if (attributes == null)
            return;

        int mode = bundle.getInt(keyTutorialModeInt, 0);
        if (mode != 0)
            return;

        attributes.width = WindowManager.LayoutParams.WRAP_CONTENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Calculate vertical centering
        int statusBarHeight = LayoutUtils.getStatusBarHeight(context);
        int screenHeight = LayoutUtils.getScreenHeight(context);
        int tutorialHeight = view.getHeight();
        // Centres the view within screenHeight plus statusBarHeight, then shifts it up by the
        // status bar height. Example: screen 2000, status bar 100, view 600 gives (2100 - 600) / 2
        // - 100 = 650.
        attributes.y = ((screenHeight + statusBarHeight) - tutorialHeight) / 2 - statusBarHeight;
        attributes.gravity = Gravity.TOP;

        window.setAttributes(attributes);
    }

    // Callbacks and helper methods
    private void enableCancel() {
        setCancelable(true);
    }

    /**
     * Runs from the show listener: it blocks cancelling at once, re-enables it 2000 ms later on
     * the main looper, increments the tutorial count and removes the show listener, so these steps
     * run on the first show only.
     */
    private void onDismissed(DialogInterface dialogInterface) {
        setCancelable(false);
        Handler handler = new Handler(Looper.getMainLooper());
        // For these two seconds neither the back button nor a touch outside closes the dialog,
        // because setCancelable(false) also turns off outside-touch cancelling.
        handler.postDelayed(new PresenterDismissRunnable(this), 2000L);
        saveTutorialState();

        Dialog dialog = getDialog();
        if (dialog == null)
            return;
        getDialog().setOnShowListener(null);
    }

    /**
     * Re-centres the window once the view exists; the dialog and window checks make a late call do
     * nothing after the dialog is gone.
     */
    private void refreshWindowLayout() {
        Dialog dialog = getDialog();
        if (dialog == null)
            return;
        Window window = getDialog().getWindow();
        if (window == null)
            return;
        centerWindow(getDialog().getWindow());
    }

    /**
     * Posted from onCreateView, so the centring waits until the view is attached and can report
     * its height.
     */
    private static class PresenterRunnable implements Runnable {
        private final TutorialDialog presenter;

        public PresenterRunnable(TutorialDialog presenter) {
            this.presenter = presenter;
        }

        @Override
        public void run() {
            presenter.refreshWindowLayout();
        }
    }

    /**
     * Posted with a 2000 ms delay to make the dialog cancelable again.
     */
    private static class PresenterDismissRunnable implements Runnable {
        private final TutorialDialog presenter;

        public PresenterDismissRunnable(TutorialDialog presenter) {
            this.presenter = presenter;
        }

        @Override
        public void run() {
            TutorialDialog.runEnableCancel(presenter);
        }
    }

    /**
     * Fires when the dialog becomes visible and starts the show-time steps in onDismissed.
     */
    private static class DialogShowListener implements DialogInterface.OnShowListener {
        private final TutorialDialog presenter;

        public DialogShowListener(TutorialDialog presenter) {
            this.presenter = presenter;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            TutorialDialog.runDismissed(presenter, dialogInterface);
        }
    }

    // Image picked by tutorial mode and type
    private int getTutorialImageRes(int mode, int sub_mode) {
        // Any mode other than 0 falls into the repeated branch, and any type other than 0 into the
        // button branch.
        if (mode == 0) {
            if (sub_mode == 0)
                return 2131231501;
            else
                return 2131231499;
        } else {
            if (sub_mode == 0)
                return 2131231500;
            else
                return 2131231498;
        }
    }

    // Text picked by tutorial mode and type
    private int getTutorialTextRes(int mode, int sub_mode) {
        // First-time mode uses one text for both types; only repeated mode chooses the text by
        // type.
        if (mode == 0)
            return 2131755779;

        if (sub_mode == 0)
            return 2131755777;
        else
            return 2131755778;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The default dialog from super is adjusted here; if it has no window, it is returned
        // unchanged.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        
        // Full-screen window with a transparent background
        Window window = dialog.getWindow();
        if (window == null)
            return dialog;
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The listener is attached before the dialog is shown, so the cancel delay and the count
        // update run on its first show.
        dialog.setOnShowListener(new DialogShowListener(this));
        // Repeated-mode placement needs no view height, so it is done here rather than in the
        // posted runnable.
        placeTopWindow(window);
        
        return dialog;
    }

    /**
     * Keeps outside-touch cancelling in step with the fragment's cancelable flag; before the
     * dialog exists, only the flag changes.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        Dialog dialog = getDialog();
        if (dialog == null)
            return;
        dialog.setCanceledOnTouchOutside(cancelable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Without arguments there is no mode or type to choose the contents from, so the default
        // view creation is used.
        if (bundle == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        int mode = bundle.getInt(keyTutorialModeInt, 0);
        int sub_mode = bundle.getInt(keyTutorialTypeInt, 0);
        // One layout serves all four mode and type combinations; only the text and the image
        // differ.
        View view = inflater.inflate(2131493039, container, false);
        TextView textView = view.findViewById(R.id.accessibilityHintText);
        textView.setText(getTutorialTextRes(mode, sub_mode));
        ImageView imageView = view.findViewById(R.id.tutorialImageView);
        imageView.setImageResource(getTutorialImageRes(mode, sub_mode));
        // The posted runnable calls refreshWindowLayout, which centres the window in first-time
        // mode.
        view.post(new PresenterRunnable(this));
        return view;
    }

    public void showTutorial(FragmentManager manager) {
        // The simple class name is used as the fragment tag.
        show(manager, getClass().getSimpleName());
    }

    /**
     * runEnableCancel and runDismissed are the routes PresenterDismissRunnable and
     * DialogShowListener use to reach the private methods.
     */
    public static void runEnableCancel(TutorialDialog presenter) {
        presenter.enableCancel();
    }

    public static void runDismissed(TutorialDialog presenter, DialogInterface dialogInterface) {
        presenter.onDismissed(dialogInterface);
    }

    /**
     * Static route to refreshWindowLayout, which has the same effect as the posted
     * PresenterRunnable.
     */
    public static void runRefreshLayout(TutorialDialog presenter) {
        presenter.refreshWindowLayout();
    }
}
