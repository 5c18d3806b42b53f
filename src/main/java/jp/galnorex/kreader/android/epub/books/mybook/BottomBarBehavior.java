/*
 * CoordinatorLayout behavior that moves the attached view vertically with an AppBarLayout sibling.
 * The shift is 1.2 times the distance of the app bar's top from zero.
 */
package jp.galnorex.kreader.android.epub.books.mybook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class BottomBarBehavior extends CoordinatorLayout.Behavior {
    public BottomBarBehavior(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout coordinatorLayout, View view, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout coordinatorLayout, View view, View dependency) {
        // Example: an app bar top at -50 px gives a translation of 60 px. Returning true reports
        // that the child's position changed.
        view.setTranslationY(((float) Math.abs(dependency.getTop())) * 1.2f);
        return true;
    }
}
