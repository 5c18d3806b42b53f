/*
 * Builds at class load two tables that map enum ordinals to case numbers: for LoginSession,
 * LOGGED_IN is 1 and LOGGED_OUT is 2; for LoadState, LOADING is 1, COMPLETED is 2 and FAILED is 3;
 * unlisted constants map to 0.
 */
package jp.galnorex.kreader.android.epub.support;

import worker.LoadState;

/* synthetic */ abstract class GalnorexServiceWorkerSwitchMap {

    /* synthetic */ static final int[] loginSessionOrdinals = new int[LoginSession.values().length];
    /* synthetic */ static final int[] loadStateOrdinals;

    static {
        try {
            loginSessionOrdinals[LoginSession.LOGGED_IN.ordinal()] = 1;
        } catch (NoSuchFieldError ignored10) {
        }
        try {
            loginSessionOrdinals[LoginSession.LOGGED_OUT.ordinal()] = 2;
        } catch (NoSuchFieldError ignored9) {
        }
        // The table is sized from LoadState.values(), so its length matches that enum's constant
        // count; a constant absent at run time throws NoSuchFieldError, which is caught, and its
        // slot keeps 0.
        loadStateOrdinals = new int[LoadState.values().length];
        try {
            loadStateOrdinals[LoadState.LOADING.ordinal()] = 1;
        } catch (NoSuchFieldError ignored8) {
        }
        try {
            loadStateOrdinals[LoadState.COMPLETED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored7) {
        }
        try {
            loadStateOrdinals[LoadState.FAILED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
