/*
 * Wraps one FadeDrawable in a Runnable whose run calls invalidateSelf on it, so a redraw request
 * can be passed wherever a Runnable is accepted.
 */
package com.talbeza.bookreader;

/**
 * DrawableのinvalidateSelf()を呼ぶだけのRunnableです。
 */
public final class DrawableInvalidator implements Runnable {

	public final FadeDrawable drawable;

	public DrawableInvalidator(FadeDrawable drawable) {
		this.drawable = drawable;
	}

	@Override
	public final void run() {
		drawable.invalidateSelf();
	}
}
