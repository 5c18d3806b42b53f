package jp.galnorex.kreader.android.epub.store.payment;

import android.content.Context;

import jp.galnorex.kreader.android.epub.R;

/**
 * The result of verifying a coin purchase with the store's server: SUCCESS, the server's error
 * codes, and the app's own OFFLINE and UNEXPECTED results. The R variants are the codes that the
 * app reports after the purchase has been consumed anyway.
 */
public enum PurchaseResult {
    SUCCESS(true, false, R.string.coin_purchase_success),
    E17001(false, false, R.string.coin_purchase_error_receipt),
    E17002(false, false, R.string.coin_purchase_error_granted),
    E17002R(true, false, R.string.coin_purchase_error_granted),
    E99004(false, false, R.string.coin_purchase_error_server),
    E99004R(true, false, R.string.coin_purchase_error_server),
    OFFLINE(false, true, R.string.network_error_message),
    UNEXPECTED(false, true, R.string.coin_purchase_error_server),
    EX_UNEXPECTED(false, true, R.string.coin_purchase_error_server);

    private final boolean consumable;
    private final boolean retry;
    private final int messageId;

    PurchaseResult(boolean consumable, boolean retry, int messageId) {
        this.consumable = consumable;
        this.retry = retry;
        this.messageId = messageId;
    }

    /**
     * The constant named by the server's code, or null for a code this app does not know.
     */
    public static PurchaseResult fromCode(String code) {
        for (PurchaseResult result : values()) {
            if (result.name().equals(code)) {
                return result;
            }
        }
        return null;
    }

    /** Whether the purchase is consumed with this result, so that it is not offered again. */
    public boolean isConsumable() {
        return consumable;
    }

    /** Whether the verification is worth asking again (no answer, or no usable answer). */
    public boolean shouldRetry() {
        return retry;
    }

    public String getMessage(Context context) {
        return context.getString(messageId);
    }
}
