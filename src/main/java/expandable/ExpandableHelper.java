/*
 * Holds the expanded flag and component id hint for a material ExpandableWidget view, and saves
 * both to a Bundle and restores them. On restore, an expanded state prompts an enclosing
 * CoordinatorLayout to refresh the views that depend on this one.
 */
package expandable;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.expandable.ExpandableWidget;

public final class ExpandableHelper {

    private final View view;
    private boolean expanded = false;
    private int expandedComponentIdHint = 0;

    public ExpandableHelper(ExpandableWidget expandable) {
        // The widget must be a View; any other implementation fails here with ClassCastException.
        this.view = (View) expandable;
    }

    // Lets an enclosing CoordinatorLayout update the views that depend on this one.
    private void syncWithParent() {
        ViewParent parent = view.getParent();
        // Any other parent, or no parent at all, is skipped, since instanceof is false for null.
        if (parent instanceof CoordinatorLayout) {
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) parent;
            coordinatorLayout.dispatchDependentViewsChanged(view);
        }
    }

    public Bundle onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("expanded", expanded);
        bundle.putInt("expandedComponentIdHint", expandedComponentIdHint);
        return bundle;
    }

    public void onRestoreInstanceState(Bundle bundle) {
        // Missing keys fall back to collapsed and hint 0, so a Bundle without these keys restores
        // the defaults.
        expanded = bundle.getBoolean("expanded", false);
        expandedComponentIdHint = bundle.getInt("expandedComponentIdHint", 0);

        // Only an expanded restore notifies the parent; restoring a collapsed state leaves the
        // dependent views as they are.
        if(expanded) {
            syncWithParent();
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public int getExpandedComponentIdHint() {
        return expandedComponentIdHint;
    }

    public void setExpandedComponentIdHint(int expandedComponentIdHint) {
        this.expandedComponentIdHint = expandedComponentIdHint;
    }
}
