package app.billing;

import com.android.billingclient.api.BillingResult;

import java.util.List;

/**
 * Told the result of a purchases query with the purchases found; the list is untyped.
 */
public interface RefreshListener {
    void onResult(BillingResult billingResult, List purchases);
}
