/*
 * The EPUB reader's bottom menu inflates its layout into itself and passes its button presses to
 * the hosting PageViewActivity, which it reaches by casting its context. The page seek bar turns
 * its 0-based progress into 1-based page numbers, mirrored for right-to-left books. Before a jump
 * it stores the current page location as the activity's pending URL, and the next button returns
 * to that URL and then clears it. The font size and orientation controls write into the
 * application's viewer settings and then call applyViewerSettings. A separate audio seek bar and
 * play/pause buttons show the playback state the caller pushes in, and two flags track the
 * bookmark and note conflict icons.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import jp.galnorex.kreader.android.epub.R;
import app.reader.view.ResultConsumer;

import app.sync.UrlBuilder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talbeza.bookreader.BookPageView;

import jp.galnorex.kreader.android.epub.support.ApplicationStatus;
import jp.galnorex.kreader.android.epub.support.EpubTextUtils;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

import util001.framework.init.AppStrings;

public class EpubViewerMenu extends LinearLayout {
    /**
     * Whether the audio controls may be shown at all; setMediaPlayerMenuVisibility stores it and
     * only updateMediaPlayerVisibility reads it.
     */
    private boolean mediaPlayerMenuVisible = false;

    public EpubViewerMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The whole setup runs inside the constructor, so the context must already be a
        // PageViewActivity whose application is an ApplicationStatus, or getActivity's cast fails
        // during construction.
        initViews();
    }

    public void clearMarkConflict() {
        // The flag is cleared before calling hideConflictIcon, because that method refuses to hide
        // anything while either conflict flag is true.
        markConflict = false;
        hideConflictIcon(R.id.ebook_viewer_bookmark_menu_button_conflict);
    }

    public void clearStickyConflict() {
        // Same order as clearMarkConflict: clear the flag first, then ask for the icon to be
        // hidden.
        stickyConflict = false;
        hideConflictIcon(R.id.ebook_viewer_note_menu_button_conflict);
    }

    public void disablePageButtons() {
        findViewById(R.id.ebook_viewer_button_bookmark).setEnabled(false);
        findViewById(R.id.ebook_viewer_button_bookmark_text).setEnabled(false);
    }

    public void disableSettingsButtons() {
        findViewById(R.id.ebook_viewer_button_setting).setEnabled(false);
        findViewById(R.id.ebook_viewer_button_setting_text).setEnabled(false);
    }

    private void enableSeekBarDelayed() {
        final SeekBar fontSizeSeekBar = (SeekBar) findViewById(R.id.font_size_seekbar);
        // The bar is disabled, then re-enabled by a runnable posted with no delay to a Handler on
        // the calling thread's looper, so it stays off until the messages already queued ahead of
        // it have run.
        fontSizeSeekBar.setEnabled(false);
        Runnable enableSeekbarRunnable = new Runnable() {
            public void run() {
                fontSizeSeekBar.setEnabled(true);
            }
        };
        Handler handler = new Handler();
        handler.postDelayed(enableSeekbarRunnable, 0);
    }

    private void setupPageSeekBar() {
        final SeekBar pageSeekBar = (SeekBar) findViewById(R.id.ebook_viewer_seek_bar);
        final BookPageView bookPageView = getActivity().getBookPageView();
        // Progress is 0-based, so a 10-page book gives the range 0 to 9.
        pageSeekBar.setMax(bookPageView.getTotalPageCount() - 1);
        // Left-to-right books map page n to progress n-1, so page 1 sits at the start of the bar.
        if (getActivity().isLeftToRight()) {
            pageSeekBar.setProgress(getActivity().getPageIndex() - 1);
        }
        else {
            // Right-to-left books run the bar backwards: with 10 pages, page 1 maps to progress 9
            // and page 10 to progress 0.
            pageSeekBar.setProgress(bookPageView.getTotalPageCount() - getActivity().getPageIndex());
        }
        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label reads page, separator, total. With 10 pages and progress 3,
                // left-to-right shows page 4 and right-to-left shows page 7.
                String pageText;
                if (getActivity().isLeftToRight()) {
                    pageText = (progress + 1) + AppStrings.pageSeparator + bookPageView.getTotalPageCount();
                    ((TextView) getActivity().findViewById(R.id.dialog_jump_page_no_text_view)).setText(pageText);
                }
                else {
                    pageText = (bookPageView.getTotalPageCount() - progress) + AppStrings.pageSeparator + bookPageView.getTotalPageCount();
                    ((TextView) getActivity().findViewById(R.id.dialog_jump_page_no_text_view)).setText(pageText);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                String pageText;
                // The page label lives in the activity's layout, not in this menu. It appears when
                // the drag starts and is hidden only when the jump callback in onStopTrackingTouch
                // runs.
                getActivity().findViewById(R.id.dialog_jump_page_no_text_view).setVisibility(View.VISIBLE);
                if (getActivity().isLeftToRight()) {
                    pageText = (seekBar.getProgress() + 1) + AppStrings.pageSeparator + bookPageView.getTotalPageCount();
                    ((TextView) getActivity().findViewById(R.id.dialog_jump_page_no_text_view)).setText(pageText);
                }
                else {
                    KReaderLog.warn("onStartTrackingTouch : " + (bookPageView.getTotalPageCount() - seekBar.getProgress()));
                    pageText = (bookPageView.getTotalPageCount() - seekBar.getProgress()) + AppStrings.pageSeparator + bookPageView.getTotalPageCount();
                    ((TextView) getActivity().findViewById(R.id.dialog_jump_page_no_text_view)).setText(pageText);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The current page URI arrives asynchronously through ResultConsumer.accept, so
                // the jump happens inside the callback, after the location before the jump has
                // been captured.
                getActivity().getBookPageView().getCurrentPageUri(new ResultConsumer() {
                    public void handleUri(Uri uri) {
                        if (uri != null) {
                            if (uri != null) {
                                // The location before the move is saved in the activity's CFI form
                                // as the pending URL the next button returns to. A null URI or an
                                // empty result leaves any earlier pending URL as it was, and the
                                // page still moves.
                                String url = getActivity().withCfiPrefix(uri.toString());
                                KReaderLog.warn("onStopTrackingTouch before bookmark : " + url);
                                boolean isNull = EpubTextUtils.isNullOrEmpty(url);
                                if (!isNull) {
                                    getActivity().setPendingUrl(url);
                                }
                            }
                        }
                        if (getActivity().isLeftToRight()) {
                            // moveToPage takes the 1-based page number, undoing the mapping used
                            // in setupPageSeekBar; progress 3 of 10 goes to page 4 here and to
                            // page 7 in the right-to-left branch.
                            bookPageView.moveToPage(seekBar.getProgress() + 1, null);
                            getActivity().findViewById(R.id.dialog_jump_page_no_text_view).setVisibility(View.GONE);
                        }
                        else {
                            KReaderLog.warn("goPageAtNumber : " + (bookPageView.getTotalPageCount() - seekBar.getProgress()));
                            bookPageView.moveToPage(bookPageView.getTotalPageCount() - seekBar.getProgress(), null);
                            getActivity().findViewById(R.id.dialog_jump_page_no_text_view).setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void accept(Object o) {
                        // accept receives an untyped Object and casts it to Uri, so the producer
                        // must deliver a Uri or null.
                        handleUri((Uri) o);
                    }
                });
            }
        });
    }

    private void refreshSeekBarDrawable() {
        final SeekBar pageSeekBar = (SeekBar) findViewById(R.id.ebook_viewer_seek_bar);
        Drawable seekBarDrawable;
        // The progress drawable is chosen by reading direction so the filled part grows from the
        // matching side.
        if (getActivity().isLeftToRight()) {
            seekBarDrawable = getResources().getDrawable(R.drawable.seek_bar_states_selector);
        }
        else {
            seekBarDrawable = getResources().getDrawable(R.drawable.seek_bar_states_selector_layout_rtl);
        }
        pageSeekBar.setProgressDrawable(seekBarDrawable);
        int progress = pageSeekBar.getProgress();
        // Setting an unchanged progress does nothing on a ProgressBar, so stepping through 0 and
        // back makes the new drawable take the current level.
        pageSeekBar.setProgress(0);
        pageSeekBar.setProgress(progress);
        // The second call reads the already shifted left edge, so left L becomes L-1 and then L
        // again. The bounds end unchanged, but the bar is laid out twice with the new drawable.
        pageSeekBar.layout(pageSeekBar.getLeft() - 1, pageSeekBar.getTop(), pageSeekBar.getRight(), pageSeekBar.getBottom());
        pageSeekBar.layout(pageSeekBar.getLeft() + 1, pageSeekBar.getTop(), pageSeekBar.getRight(), pageSeekBar.getBottom());
    }

    public void refreshPageSeekBar() {
        // The drawable is swapped first, then the range, position and listener are rebuilt for the
        // current direction and page count.
        refreshSeekBarDrawable();
        setupPageSeekBar();
    }

    private void showFontSizeDialog() {
        View view = View.inflate(getActivity(), R.layout.activity_fontsize, null);
        // The dialog opens with the stored size, which serves both as the title number and as the
        // editable value.
        int fontSize = ((ApplicationStatus) getActivity().getApplication()).getViewerSettings().getFontSize();
        String percentFormat = FontSizeControlActivity.percentSuffix + AppStrings.titleSeparator + FontSizeControlActivity.arrowText + AppStrings.titleSeparator;
        String percentStr = fontSize + percentFormat;
        ((TextView) view.findViewById(R.id.fontpercentaget_title)).setText(percentStr);
        ((TextView) view.findViewById(R.id.fontpercentage)).setText(FontSizeControlActivity.percentSuffix);
        final EditText fontSizeInput = (EditText) view.findViewById(R.id.fontpercentage_input);
        fontSizeInput.setText(String.valueOf(fontSize));
        // The cursor goes after the digits, so typing continues from the current value.
        fontSizeInput.setSelection(String.valueOf(fontSize).length());
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int input;
                // Empty or unparsable text falls back to defaultPercent, and numbers are clamped
                // to minPercent..maxPercent. For example, "-5" becomes minPercent, but a value too
                // long for an int, such as 99999999999, throws NumberFormatException and gets
                // defaultPercent instead of maxPercent.
                boolean isEmpty = TextUtils.isEmpty(fontSizeInput.getText());
                if (!isEmpty) {
                    try {
                        input = Integer.parseInt(fontSizeInput.getText().toString());

                        if (input < FontSizeControlActivity.minPercent) {
                            input = FontSizeControlActivity.minPercent;
                        }
                        else if (FontSizeControlActivity.maxPercent < input) {
                            input = FontSizeControlActivity.maxPercent;
                        }
                    }
                    catch (NumberFormatException nfe) {
                        input = FontSizeControlActivity.defaultPercent;
                    }
                }
                else {
                    input = FontSizeControlActivity.defaultPercent;
                }
                ((ApplicationStatus) getActivity().getApplication()).getViewerSettings().setFontSize(input);
                ((ApplicationStatus) getActivity().getApplication()).applyViewerSettings();
                // This runs after the new size has been saved and applied through
                // ApplicationStatus, the same sequence the slider's onStopTrackingTouch uses.
                enableSeekBarDelayed();
            }
        });
        // Cancel only closes the dialog, so the stored size stays as it was.
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        Dialog fontSettingDialog = dialogBuilder.create();
        // The soft keyboard is requested once the dialog is showing, when the input field is
        // attached and can receive it.
        fontSettingDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
                imm.showSoftInput(fontSizeInput, 0);
            }
        });
        fontSettingDialog.show();
    }

    public boolean getMarkConflict() {
        return markConflict;
    }

    private PageViewActivity getActivity() {
        // This is an unchecked cast, so the menu works only inside a PageViewActivity; any other
        // context throws ClassCastException on first use.
        return (PageViewActivity) getContext();
    }

    public View getMovePageButtons() {
        // Returns the note icon view, the same view that showMovePageButtons, hideMovePageButtons
        // and the two is-methods toggle and test.
        return findViewById(R.id.ebook_viewer_note_icon);
    }

    public boolean getStickyConflict() {
        return stickyConflict;
    }

    private void hideConflictIcon(int id) {
        // An icon is hidden only when neither conflict flag is set, whichever id is passed.
        if (stickyConflict) {
            return;
        }

        if (markConflict) {
            return;
        }

        ((ImageView) findViewById(id)).setVisibility(View.GONE);
    }

    public void hideMovePageButtons() {
        findViewById(R.id.ebook_viewer_note_icon).setVisibility(View.GONE);
    }

    public void hideOverlay() {
        View overlay = findViewById(R.id.ebook_viewer_full_overlay);
        overlay.setVisibility(View.GONE);
    }

    public void initFontSizeSeekBar() {
        final SeekBar fontSizeSeekBar = (SeekBar) findViewById(R.id.font_size_seekbar);
        final TextView percentText = (TextView) findViewById(R.id.font_size_text);

        int fontSizePercent = ((ApplicationStatus) getActivity().getApplication()).getViewerSettings().getFontSize();

        percentText.setText(fontSizePercent + FontSizeControlActivity.percentSuffix);

        // The slider is offset by minPercent: a stored size of minPercent sits at progress 0 and
        // maxPercent at the far end.
        fontSizeSeekBar.setMax(FontSizeControlActivity.maxPercent - FontSizeControlActivity.minPercent);
        fontSizeSeekBar.setProgress(fontSizePercent - FontSizeControlActivity.minPercent);

        fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label; setProgress calls from code leave the text
                // untouched.
                if (fromUser) {
                    percentText.setText((seekBar.getProgress() + FontSizeControlActivity.minPercent) + FontSizeControlActivity.percentSuffix);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ((ApplicationStatus) getActivity().getApplication()).getViewerSettings().setFontSize(seekBar.getProgress() + FontSizeControlActivity.minPercent);
                ((ApplicationStatus) getActivity().getApplication()).applyViewerSettings();
                // The size is committed only when the drag ends, not on each progress step, and
                // then goes through the same save, apply and re-enable steps as the dialog.
                enableSeekBarDelayed();
            }
        });
    }

    public void initOrientationLock() {
        CheckBox orientationLockCheckBox = (CheckBox) findViewById(R.id.ebook_viewer_lock_orientation);
        // Detaching the listener before setChecked keeps the restored saved value from firing
        // onCheckedChanged and changing the orientation during setup.
        orientationLockCheckBox.setOnCheckedChangeListener(null);
        orientationLockCheckBox.setChecked(((ApplicationStatus) getActivity().getApplication()).getViewerSettings().isRotationModeOfScreen());
        orientationLockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The setting is saved and applied after the try block, so it is stored even when
                // the orientation call throws IllegalStateException.
                try {
                    // Checked leaves rotation free with SCREEN_ORIENTATION_UNSPECIFIED; unchecked
                    // asks the activity to lock the orientation.
                    if (isChecked) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                    else {
                        getActivity().lockOrientation();
                    }
                }
                catch (IllegalStateException ise) {
                    // IllegalStateException は握り潰す。
                }

                ((ApplicationStatus) getActivity().getApplication()).getViewerSettings().setRotationModeOfScreen(isChecked);
                ((ApplicationStatus) getActivity().getApplication()).applyViewerSettings();
            }
        });
    }

    private void initViews() {
        // Inflation must come first, since each later step looks up views in the inflated layout.
        inflate(getContext(), R.layout.epub_viewer_menu, this);
        setClickListeners();
        // The next button's initial enabled state comes from whether the activity already has a
        // pending URL.
        updateNavigationButtons();
        initOrientationLock();
        initFontSizeSeekBar();
        // The overlay starts from the saved expand-footer setting with fullscreen off, so an
        // expanded footer shows both the menu and the overlay.
        updateOverlayVisibility(((ApplicationStatus) getActivity().getApplication()).getViewerSettings().isExpandFooterMenu(), false);
        // The audio menu is allowed only when audio is not set to play externally.
        setMediaPlayerMenuVisibility(!((ApplicationStatus) getActivity().getApplication()).getViewerSettings().isAudioPlayingExternal());
    }

    public boolean isMovePageButtonsHidden() {
        // GONE and VISIBLE are tested separately, so an INVISIBLE icon makes both this and
        // isMovePageButtonsVisible return false.
        return View.GONE == findViewById(R.id.ebook_viewer_note_icon).getVisibility();
    }

    public boolean isMovePageButtonsVisible() {
        return View.VISIBLE == findViewById(R.id.ebook_viewer_note_icon).getVisibility();
    }

    public void openPanelFirst() {
        // Tab indexes are fixed here: openPanelFirst opens 0, openPanelSecond opens 1 and
        // openPanelThird opens 2.
        getActivity().openTabMenu(0);
    }

    public void openExternalLink() {
        // Hands the help URL from UrlBuilder to whichever app handles ACTION_VIEW; startActivity
        // throws ActivityNotFoundException if no app does.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(UrlBuilder.getHelpViewerUrl(getActivity().getApplicationContext())));
        getActivity().startActivity(i);
    }

    public void openPanelThird() {
        getActivity().openTabMenu(2);
    }

    public void openBookmarkList() {
        // Delegates straight to the activity's openSettings.
        getActivity().openSettings();
    }

    private void setClickListeners() {
        findViewById(R.id.ebook_viewer_user_guide).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openExternalLink();
            }
        });
        findViewById(R.id.ebook_viewer_button_booklist).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openPanelFirst();
            }
        });
        findViewById(R.id.ebook_viewer_button_bookmark).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openPanelSecond();
            }
        });
        findViewById(R.id.ebook_viewer_button_setting).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openPanelThird();
            }
        });
        findViewById(R.id.ebook_viewer_bookmark_menu_button_list_sp).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openBookmarkList();
            }
        });
        findViewById(R.id.ebook_viewer_controls_button_next).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The next button returns to the pending URL that the page seek bar saved before
                // its last jump.
                reloadCurrentBook();
            }
        });
        findViewById(R.id.ebook_viewer_controls_button_prev).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        findViewById(R.id.ebook_viewer_note_menu_button_prev_page).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        findViewById(R.id.font_size_text).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showFontSizeDialog();
            }
        });
        findViewById(R.id.ebook_viewer_button_close).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().closeReader();
            }
        });
        findViewById(R.id.ebook_viewer_button_resume).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().resumeReader();
            }
        });
        findViewById(R.id.ebook_viewer_button_pause).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().pauseReader();
            }
        });
        // This audio position bar is separate from the page seek bar ebook_viewer_seek_bar.
        SeekBar seek = (SeekBar) findViewById(R.id.ebook_viewer_seek);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                touchProgress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The raw progress is passed when the drag ends; its range is the max that
                // showLoadingState or showReadingState last set.
                getActivity().goToPage(seekBar.getProgress());
            }
        });
    }

    private void reloadCurrentBook() {
        // A pending URL is required, because Uri.parse throws NullPointerException on null;
        // updateNavigationButtons keeps the button disabled while no URL is set.
        getActivity().getBookPageView().goTo(Uri.parse(getActivity().getPendingUrl()), null);
        // The button's enabled state is not refreshed here; only updateNavigationButtons changes
        // it.
        getActivity().setPendingUrl(null);
    }

    private void setConflictIcon(int id) {
        ((ImageView) findViewById(id)).setVisibility(View.VISIBLE);
    }

    public void setMarkConflict() {
        // The icon is shown and the flag set, so later hideConflictIcon calls for either icon
        // leave icons visible until this flag is cleared.
        setConflictIcon(R.id.ebook_viewer_bookmark_menu_button_conflict);
        markConflict = true;
    }

    public void setMediaPlayerMenuVisibility(boolean mediaPlayerMenuVisible) {
        this.mediaPlayerMenuVisible = mediaPlayerMenuVisible;
        KReaderLog.warn("mMediaPlayerMenuVisible : " + this.mediaPlayerMenuVisible);

        // Both audio views are hidden whatever the flag says; they appear again only through
        // updateMediaPlayerVisibility.
        findViewById(R.id.ebook_viewer_controls_audio).setVisibility(View.GONE);
        findViewById(R.id.ebook_viewer_audio_book_text).setVisibility(View.GONE);
    }

    public void setProgressBarVisible(boolean visible) {
        // Passing false shows the image progress bar and hides the page seek bar; passing true
        // does the reverse.
        if (!visible) {
            findViewById(R.id.ebook_viewer_image_progress_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.ebook_viewer_seek_bar).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.ebook_viewer_image_progress_bar).setVisibility(View.GONE);
            findViewById(R.id.ebook_viewer_seek_bar).setVisibility(View.VISIBLE);
        }
    }

    public void setSeekBarProgress(int progress) {
        // The value is raw progress, which setupPageSeekBar maps to pages as progress+1 for
        // left-to-right and total minus progress for right-to-left.
        KReaderLog.warn("setSeekBarProgress : " + progress);
        ((SeekBar) findViewById(R.id.ebook_viewer_seek_bar)).setProgress(progress);
    }

    public void setStickyConflict() {
        setConflictIcon(R.id.ebook_viewer_note_menu_button_conflict);
        stickyConflict = true;
    }

    public void showLoadingState(String strDuration, String strCurrent,
                                 int duration, int current) {
        // The loading state shows the pause button and hides resume; showReadingState does the
        // opposite.
        findViewById(R.id.ebook_viewer_button_resume).setVisibility(View.GONE);
        findViewById(R.id.ebook_viewer_button_pause).setVisibility(View.VISIBLE);
        SeekBar seekBar = (SeekBar) findViewById(R.id.ebook_viewer_seek);
        // Max is set before progress because a ProgressBar clamps progress to its current max.
        seekBar.setMax(duration);
        seekBar.setProgress(current);
        ((TextView) findViewById(R.id.ebook_viewer_seek_description)).setText(strDuration);
        ((TextView) findViewById(R.id.ebook_viewer_current)).setText(strCurrent);
    }

    public void showMovePageButtons() {
        findViewById(R.id.ebook_viewer_note_icon).setVisibility(View.VISIBLE);
    }

    public void showReadingState(String strDuration, String strCurrent,
                                 int duration, int current) {
        // The resume button is shown and pause hidden, then the bar and both labels are refreshed
        // as in showLoadingState.
        findViewById(R.id.ebook_viewer_button_resume).setVisibility(View.VISIBLE);
        findViewById(R.id.ebook_viewer_button_pause).setVisibility(View.GONE);
        SeekBar seekBar = (SeekBar) findViewById(R.id.ebook_viewer_seek);
        seekBar.setMax(duration);
        seekBar.setProgress(current);
        ((TextView) findViewById(R.id.ebook_viewer_seek_description)).setText(strDuration);
        ((TextView) findViewById(R.id.ebook_viewer_current)).setText(strCurrent);
    }

    public void resetProgress() {
        // The resume button is shown and pause hidden, as in the reading state.
        findViewById(R.id.ebook_viewer_button_resume).setVisibility(View.VISIBLE);
        findViewById(R.id.ebook_viewer_button_pause).setVisibility(View.GONE);

        SeekBar seekBar = (SeekBar) findViewById(R.id.ebook_viewer_seek);
        // Max and the duration text are kept; only the position and the elapsed text return to
        // zero.
        seekBar.setProgress(0);
        ((TextView) findViewById(R.id.ebook_viewer_current)).setText("00:00");
    }

    public void updateProgress(String strCurrent, int current) {
        // Only the position and elapsed text change; max and the button states stay as the last
        // show method set them.
        SeekBar seekBar = (SeekBar) findViewById(R.id.ebook_viewer_seek);
        seekBar.setProgress(current);
        ((TextView) findViewById(R.id.ebook_viewer_current)).setText(strCurrent);
    }

    public void updateMediaPlayerVisibility(boolean isPlayerStopped) {
        KReaderLog.warn("doMediaPlayerMenuVisibility.isPlayerStopped : " + isPlayerStopped);
        // The audio controls are VISIBLE only when the stored flag allows them and the player is
        // not stopped; every other combination gives GONE.
        int visibility = mediaPlayerMenuVisible ? View.VISIBLE : View.GONE;
        KReaderLog.warn("mediaPlayerVisible : " + visibility);
        visibility = isPlayerStopped ? View.GONE : visibility;
        findViewById(R.id.ebook_viewer_controls_audio).setVisibility(visibility);
        findViewById(R.id.ebook_viewer_audio_book_text).setVisibility(visibility);
    }

    public void updateNavigationButtons() {
        // Both null and empty count as no pending URL, and either disables the next button and its
        // text.
        boolean noPendingUrl = EpubTextUtils.isNullOrEmpty(getActivity().getPendingUrl());
        if (noPendingUrl) {
            findViewById(R.id.ebook_viewer_controls_button_next).setEnabled(false);
            findViewById(R.id.ebook_viewer_controls_button_next_text).setEnabled(false);
        }
        else {
            findViewById(R.id.ebook_viewer_controls_button_next).setEnabled(true);
            findViewById(R.id.ebook_viewer_controls_button_next_text).setEnabled(true);
        }
    }

    /**
     * オーバーレイ全体とレイアウトの表示/非表示を切り替える
     *
     * @param overlayVisible    オーバレイを表示するか否か
     * @param fullscreenEnabled 全画面表示の有効/無効
     */
    public void updateOverlayVisibility(boolean overlayVisible, boolean fullscreenEnabled) {
        // Hidden overlay leaves both views GONE; visible without fullscreen shows both; visible
        // with fullscreen shows the menu but keeps the full overlay GONE.
        int menuVisibility = View.GONE;
        int overlayVisibility = View.GONE;
        if (overlayVisible) {
            menuVisibility = View.VISIBLE;
            if (!fullscreenEnabled) {
                overlayVisibility = View.VISIBLE;
            }
        }
        findViewById(R.id.ebook_viewer_full_overlay).setVisibility(overlayVisibility);
        findViewById(R.id.ebook_viewer_setting_menu_layout).setVisibility(menuVisibility);
    }

    public void openPanelSecond() {
        getActivity().openTabMenu(1);
    }

    /**
     * Set by setStickyConflict and cleared by clearStickyConflict; while true, hideConflictIcon
     * hides nothing.
     */
    private boolean stickyConflict;

    /**
     * Set by setMarkConflict and cleared by clearMarkConflict; while true, hideConflictIcon hides
     * nothing.
     */
    private boolean markConflict;
    private int touchProgress = 0;
}
