/*
 * Listener that receives an array of page regions when pages are updated.
 */
package app.reader.view;

import com.talbeza.bookreader.PageRegion;

import java.util.EventListener;

public interface PageArrayListener extends EventListener {

    void onPagesUpdated(PageRegion[] regions);
}
