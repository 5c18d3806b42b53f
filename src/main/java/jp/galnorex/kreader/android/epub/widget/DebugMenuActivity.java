package jp.galnorex.kreader.android.epub.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;

import java.util.Arrays;

/**
 * The staging build's debug menu, opened by a long press on the footer's settings button. It
 * registers the rights of the books whose product ids are entered, separated by blanks or lines.
 */
public class DebugMenuActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final EditText productIds = new EditText(this);
		new AlertDialog.Builder(this)
				.setTitle("書籍登録")
				.setView(productIds)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> new BookRegisterClickListener(this,
						Arrays.asList(productIds.getText().toString().trim().split("\\s+")), new Handler()).onClick(dialog, which))
				.setNegativeButton(android.R.string.cancel, null)
				.setOnDismissListener(dialog -> finish())
				.show();
	}
}
