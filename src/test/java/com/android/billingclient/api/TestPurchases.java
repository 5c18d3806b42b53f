package com.android.billingclient.api;

import java.util.ArrayList;

/** Test-only: makes the billing stand-in own a purchase (paid), and forgets them all. */
public final class TestPurchases {
    private TestPurchases() {
    }

    public static void own(String productType, Purchase purchase) {
        BillingClient.owned.computeIfAbsent(productType, type -> new ArrayList<>()).add(purchase);
    }

    public static void clear() {
        BillingClient.owned.clear();
    }
}
