/*
 * Callbacks MyBillingUtility uses to deliver billing results: connection ready or lost, product
 * details, acknowledgement results, and purchase lists from purchase updates and from
 * owned-purchase queries.
 */
package com.dalvolix.statusuploader.inAppBilling;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface MyInappBillingListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
    void onConnectionReady();
    void onConnectionAborted();
}
