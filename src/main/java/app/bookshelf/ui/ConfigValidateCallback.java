/*
 * Handles the result of verifying a file. A passing check launches the reader at once. A failing
 * one logs a warning and copies the file to a sibling with a .tmp suffix through
 * BookRecord.CopyTask, whose outcome goes to TmpFileCallback.
 */
package app.bookshelf.ui;

import android.app.Activity;
import android.content.Intent;

import app.valvizo.ReflectFile;
import app.sync.VerifyTask;
import jp.galnorex.kreader.android.epub.support.KReaderLog;

class ConfigValidateCallback implements VerifyTask.StatusCallback {
	final BookRecord outer;
	final ReflectFile file;

	final Activity activity;
	final Intent intent;

	ConfigValidateCallback(BookRecord outer, ReflectFile file, Activity activity, Intent intent) {
		this.outer = outer;
		this.file = file;

		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void onResult(boolean flag) {
		if (!flag) {
			KReaderLog.warn("configuration_pack.json validete error(compressed).");

			// Example: configuration_pack.json gets its temporary copy at
			// configuration_pack.json.tmp in the same directory.
			final ReflectFile outputFile = new ReflectFile(file.getAbsolutePath() + ".tmp");
			final BookRecord.CopyTask config = new BookRecord.CopyTask(activity, outputFile, file, new TmpFileCallback(this, outputFile));
			config.copyAndVerify();
		} else {
			outer.launchReader(activity, intent);
		}
	}
}
