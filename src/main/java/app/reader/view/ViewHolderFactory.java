/*
 * Creates a view from a DialogBuilders instance, and adds or removes arrays of views.
 */
package app.reader.view;

import android.view.View;

import com.talbeza.bookreader.DialogBuilders;

public interface ViewHolderFactory {

    void addViews(View[] views);

    View createView(DialogBuilders builder);

    void removeViews(View[] views);
}
