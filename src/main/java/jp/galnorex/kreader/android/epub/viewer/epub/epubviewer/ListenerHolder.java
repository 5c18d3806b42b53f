/*
 * Stores a single Callback that reports a boolean result; getListener returns null until
 * setListener has been called.
 */
package jp.galnorex.kreader.android.epub.viewer.epub.epubviewer;

/**
 * リスナを保持するクラス
 */
public class ListenerHolder {
	/*
	 * リスナ
	 */
	private Callback listener;

	/**
	 * コンストラクタ.
	 */
	public ListenerHolder() {
		super();
	}

	Callback getListener() {
		return listener;
	}

	void setListener(final Callback listener) {
		this.listener = listener;
	}

	public interface Callback {
		void onResult(boolean result);
	}
}
