/*
 * Callback pair reporting either an error message or completion.
 */
package jp.welvimex.android.mars.core;

interface StatusListener {
	void onError(String message);
	void onComplete();
}
