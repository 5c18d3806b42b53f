/*
 * Runnable that passes a list of downloaders to SkinScanner.runItems; collectItems posts it to the
 * UI thread.
 */
package app.sync;

import java.util.ArrayList;

public final class RunItemsTask implements Runnable {
    public final SkinScanner owner;
    public final ArrayList items;

    public RunItemsTask(SkinScanner owner, ArrayList items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public final void run() {
        SkinScanner.runItems(this.owner, this.items);
    }
}
