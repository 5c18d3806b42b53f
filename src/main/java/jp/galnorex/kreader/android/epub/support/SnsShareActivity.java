/*
 * Handles a share intent entirely inside onCreate. It copies the intent's EXTRA_TEXT to the
 * clipboard and finishes with RESULT_OK. When no EXTRA_STREAM is attached, it first shows a long
 * toast; otherwise it finishes silently.
 */
package jp.galnorex.kreader.android.epub.support;

import jp.galnorex.kreader.android.epub.R;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

public class SnsShareActivity extends Activity {

    private void copyToClipboard(String s) {
        // "PlainText" is the clip's description label, not its content.
        ClipData clip = ClipData.newPlainText("PlainText", s);
        ClipboardManager cm = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(clip);

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sns_share_activity);

        Intent intent = getIntent();

        // テキストをクリップボードにコピー
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        copyToClipboard(text);

        Parcelable uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // With a stream extra present, the activity finishes here and the toast below is skipped.
        if (uri != null) {
            // RESULT_OKを返してActivityを終了
            setResult(RESULT_OK, null);
            finish();
            return;
        }

        // The application context lets the toast stay on screen after this activity finishes on
        // the next lines.
        Toast.makeText(
                getApplicationContext(),
                R.string.SnsShareToast,
                Toast.LENGTH_LONG).show();

        setResult(RESULT_OK, null);
        finish();
    }
}
