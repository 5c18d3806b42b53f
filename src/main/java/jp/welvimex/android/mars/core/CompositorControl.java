/*
 * Declares the calls that set alpha, start, attach a CompositorListener and destroy.
 */
package jp.welvimex.android.mars.core;

interface CompositorControl {
	void setAlpha(int alpha);
	void start();
	void setListener(CompositorListener listener);
	void destroy();
}
