/*
 * Builds at class load a table that maps each PaymentStatus ordinal to a case number: COMPLETED 1,
 * PENDING 2, CANCELED 3, and any other constant 0.
 */
package jp.galnorex.kreader.android.epub.store.payment;

import billing.PaymentStatus;

/* synthetic */ abstract class GooglePlayCoinPaymentActivitySwitchMap {

    /* synthetic */ static final int[] paymentStatusOrdinals  = new int[PaymentStatus.values().length];

    static {
        // If a constant is absent from the enum at run time, the NoSuchFieldError is caught and
        // its slot stays 0.
        try {
            paymentStatusOrdinals[PaymentStatus.COMPLETED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored3) {
        }
        try {
            paymentStatusOrdinals[PaymentStatus.PENDING.ordinal()] = 2;
        } catch (NoSuchFieldError ignored2) {
        }
        try {
            paymentStatusOrdinals[PaymentStatus.CANCELED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
