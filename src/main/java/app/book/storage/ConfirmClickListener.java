/*
 * Forwards a click to ShelfMigrationTask.onOkClick, passing along the task given at construction
 * and the clicked view.
 */
package app.book.storage;

import android.view.View;

public final class ConfirmClickListener implements View.OnClickListener {

    public final ShelfMigrationTask task;

    public ConfirmClickListener(ShelfMigrationTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(View view) {
        ShelfMigrationTask.onOkClick(task, view);
    }
}
