/*
 * Click handler for the OK button of the notifications-off dialog; it keeps the
 * ApplyReservationTask that built it.
 */
package jp.galnorex.kreader.android.epub.books;

import android.view.View;

class DialogOkListener implements View.OnClickListener {
	final ApplyReservationTask task;

	DialogOkListener(ApplyReservationTask task) {
		this.task = task;
	}

	@Override
	public void onClick(View view) {
	}
}
