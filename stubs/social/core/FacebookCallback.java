/*
 * Stand-in for the Facebook SDK's login callback.
 */
package social.core;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
