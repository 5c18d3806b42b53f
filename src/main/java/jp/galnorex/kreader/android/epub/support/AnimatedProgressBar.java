/*
 * A progress bar that holds back post calls made while it is not attached to a window and hands
 * them to the view's own post once it is attached, in the order they were queued. A queued action
 * makes post return true even though it has not reached the message queue yet.
 */
package jp.galnorex.kreader.android.epub.support;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AnimatedProgressBar extends ProgressBar {
	boolean attached;
	List pendingActions = new ArrayList();

	public AnimatedProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void relayout() {
		// Re-runs size-dependent layout at the current size, passing zero for the old width and
		// height.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		synchronized (this) {
			this.attached = true;
			// Run the actions queued while detached
			Iterator iterator = pendingActions.iterator();
			while (true) {
				if (!iterator.hasNext()) {
					break;
				}
				super.post((Runnable)iterator.next());
				iterator.remove();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		attached = false;
		super.onDetachedFromWindow();
	}

	@Override
	public boolean post(Runnable action) {
		// Queue the action until the view is attached to a window
		if (!attached) {
			pendingActions.add(action);
			return true;
		}
		return super.post(action);
	}
}
