/*
 * Forwards a click to ShelfMigrationTask.onCancelClick, passing along the task given at
 * construction and the clicked view.
 */
package app.book.storage;

import android.view.View;

public final class CancelClickListener implements View.OnClickListener {

    public final ShelfMigrationTask task;

    public CancelClickListener(ShelfMigrationTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(View view) {
        ShelfMigrationTask.onCancelClick(task, view);
    }
}
