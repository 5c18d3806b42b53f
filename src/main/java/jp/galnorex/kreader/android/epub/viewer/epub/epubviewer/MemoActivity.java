/*
 * Edits the memo of one mark passed in the intent and sends the outcome back to the caller as
 * RESULT_OK. The mark's text, colour, reading progress and added time are shown above an editor
 * with a live character count. Saving returns the mark, the received childPosition and the new
 * memo; deleting returns only the mark, and the caller takes that missing memo as a delete
 * request. The window is sized to 90% of the screen or of the multi-window area, and a
 * multi-window change simply closes it.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

import jp.galnorex.kreader.android.epub.R;
import app.books.api.Annotation;

import app.db.BookshelfStore2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.galnorex.kreader.android.epub.widget.HeaderView;
import jp.galnorex.kreader.android.epub.widget.KreaderBaseActivity;

import util001.framework.init.AppStrings;

public class MemoActivity extends KreaderBaseActivity {
    /**
     * True between an onPause that is not a finish and the next onResume, so dispatchSecond runs
     * only after a matching dispatchFirst.
     */
    private boolean restorePending = false;
    private Annotation mark;

    public void onClickDeleteButton(View view) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.epubviewer_bookmark_activity_delete_dialog_title)
            .setMessage(R.string.epubviewer_bookmark_activity_memo_delete_button)
            .setNegativeButton(R.string.epubviewer_common_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setPositiveButton(R.string.epubviewer_common_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    returnDeletedMark();
                }
            }).show();
    }

    public void onClickSaveButton(View view) {
        saveMemoAndReturn();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustWindowSize(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.epubviewer_bookmark_memo_dialog);

        adjustWindowSize(null);
        loadMark();
        setupCharacterCounter();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Closing on a multi-window change returns no result, so the caller's onActivityResult
        // does nothing.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        boolean isFinishing = isFinishing();

        // A finishing activity skips the callback, so dispatchFirst only fires when the dialog is
        // merely covered.
        if (isFinishing) return;
        PageViewActivity.CallbackHolder.dispatchFirst();
        this.restorePending = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!this.restorePending) return;
        PageViewActivity.CallbackHolder.dispatchSecond();
        this.restorePending = false;
    }

    /**
     * Only "mark" is put in the result; MarkingActivity treats the missing "memo" extra as a
     * request to delete this mark.
     */
    private void returnDeletedMark() {
        Intent intent = new Intent();
        intent.putExtra("mark", mark);
        setResult(RESULT_OK, intent);
        finish();
    }

    private boolean isInMultiWindow() {
        return isInMultiWindowMode();
    }

    private void saveMemoAndReturn()
    {
        Intent intent = new Intent();
        intent.putExtra("mark", mark);
        // Passes back the row index received at launch, or -1 if it was absent, which the caller
        // treats as no row to update.
        intent.putExtra("childPosition", getIntent().getIntExtra("childPosition", -1));
        intent.putExtra("memo", ((EditText)findViewById(R.id.editText4Memo)).getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    private void loadMark(){
        ((HeaderView)findViewById(R.id.titleBookMark)).setTitle(R.string.epubviewer_bookmark_memo_dialog_title);
        ((HeaderView)findViewById(R.id.titleBookMark)).hideRearrangeButton();
        this.mark = (Annotation) getIntent().getSerializableExtra("mark");

        ((TextView) findViewById(R.id.BookmarkMemoText)).setText(this.mark.getText());
        findViewById(R.id.BookmarkMemoText).setBackgroundColor(this.mark.getColorArgb());

        String progressString;
        // A null progress shows the "unknown" string; otherwise the percent gets the shared
        // progress suffix.
        Double progress = this.mark.getProgress();
        if (progress == null)
        {
            progressString = getString(R.string.epubviewer_bookmark_activity_progress_unknown);
        }
        else {
            progressString = this.mark.getProgressPercent() + AppStrings.PROGRESS_SUFFIX;
        }

        ((TextView) findViewById(R.id.BookmarkMemoDateAndTime)).setText(progressString);
        ((TextView) findViewById(R.id.BookmarkMemoStatus)).setText(this.mark.formatAddedAt(getApplicationContext()));
        // A null memo counts as 0 characters, so the counter is correct before any typing.
        int len = 0;
        if (this.mark.getMemo() != null) {
            len = this.mark.getMemo().length();
        }
        ((TextView) findViewById(R.id.BookmarkMemoNum)).
                setText(getString(R.string.epubviewer_bookmark_memo_dialog_memo_num, String.valueOf(len)));
        ((EditText) findViewById(R.id.editText4Memo)).setText(this.mark.getMemo());
    }

    private void setupCharacterCounter()
    {
        ((EditText) findViewById(R.id.editText4Memo)).addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Recounts the whole text after each change, so pastes and deletions update the count
            // too.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((TextView) findViewById(R.id.BookmarkMemoNum)).
                        setText(getString(R.string.epubviewer_bookmark_memo_dialog_memo_num, String.valueOf(s.length())));
            }
        });
    }

    /**
     * Sizes the window to 90% of the available width and height and fixes the header at 30 dp.
     */
    private void adjustWindowSize(Configuration config)
    {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // In multi-window mode the window size comes from the configuration instead of the display.
        if (config != null)
        {
            boolean isMultiWindowMode = isInMultiWindow();
            if (isMultiWindowMode)
            {
                float density = getResources().getDisplayMetrics().density;
                float dpWidth = config.screenWidthDp;
                float dpHeight = config.screenHeightDp;
                width = (int)(dpWidth * density + 0.5F);
                height = (int)(dpHeight * density + 0.5F);
            }

        }

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ((int)(width * 0.9D));
        params.height = ((int)(height * 0.9D));
        getWindow().setAttributes(params);
        // The header height is 30 dp converted to pixels, e.g. 30*3.0 = 90 px at density 3.0.
        findViewById(R.id.titleBookMark).setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(30.0F * metrics.density)));
    }

    @Override
    protected BookshelfStore2 createMenuModel() {
        return null;
    }

    @Override
    protected void onDataReady() {
    }

    @Override
    protected void onStartupComplete() {
    }
}
