/*
 * Wraps one Google Play BillingClient for a single in-app product and forwards each asynchronous
 * billing result to one registered MyInappBillingListener. A caller gets the shared instance from
 * getInstance, registers a listener, calls startConnection, and after onConnectionReady requests
 * details with getProducts, launches the purchase flow, acknowledges purchases or queries owned
 * purchases. Results of both new purchases and owned-purchase queries reach the listener through
 * onPurchasesUpdated. When no listener is set, results are dropped rather than queued.
 */
package com.dalvolix.statusuploader.inAppBilling;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

public class MyBillingUtility {

    private MyInappBillingListener myInappBillingListener;

    private static MyBillingUtility instance;

    /**
     * Set true only when setup finishes with OK, and set false on a failed setup or a disconnect.
     */
    boolean isConnected = false;

    private BillingClient billingClient;

    public static final String PRODUCT_ID_REMOVE_ADS = "com.dalvolix.statusuploader.remove_ads";

    private MyBillingUtility(Activity activity) {


        // The client is built from the activity passed to the first getInstance call, and its
        // purchase updates go to purchasesUpdatedListener.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }


    //Purchase updates listener
    private PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        // Results that arrive before setMyInappBillingListener is called are lost.
        if (myInappBillingListener != null)
            myInappBillingListener.onPurchasesUpdated(billingResult, purchases);
    };

    private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> {
        if (myInappBillingListener != null) {
            myInappBillingListener.onAcknowledgePurchaseResponse(billingResult);
        }
    };
    //Purchase inquiry listener
    private PurchasesResponseListener purchasesResponseListener = (billingResult, list) -> {
        // Owned-purchase query results reuse onPurchasesUpdated, so the listener gets them the
        // same way as new purchase updates.
        if (myInappBillingListener != null)
            myInappBillingListener.onPurchasesUpdated(billingResult, list);
    };

    //Get product detail entity
    public void querySkuDetailsAsync(SkuDetailsParams.Builder builder) {

        // The builder is built on each call, and the product details come back later through
        // onSkuDetailsResponse.
        billingClient.querySkuDetailsAsync(builder.build(),
                (billingResult, list) -> {
                    if (myInappBillingListener != null)
                        myInappBillingListener.onSkuDetailsResponse(billingResult, list);
                });
    }



    //Inquiry interface
    public void queryPurchasesAsync() {
        // Only one-time INAPP products are queried, not subscriptions.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesResponseListener);
    }

    //Pay
    public int launchBillingFlow(Activity activity, SkuDetails skuDetails) {

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        // Returns only the response code for starting the flow; the purchase outcome arrives later
        // through purchasesUpdatedListener.
        return billingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams acknowledgePurchaseParams) {
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }

    /**
     * Open the connection
     *
     */
    public void startConnection() {

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only OK marks the client connected and notifies the listener; any other code
                // clears the flag without a callback.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isConnected = true;
                    if (myInappBillingListener != null)
                        myInappBillingListener.onConnectionReady();
                } else {
                    isConnected = false;
                }


            }

            @Override
            public void onBillingServiceDisconnected() {
                // The listener is told before the flag is cleared.
                if (myInappBillingListener != null)
                    myInappBillingListener.onConnectionAborted();

                isConnected = false;
            }


        });

    }

    /**
     * Define the inapp purchase products
     *
     * @return SkuDetailsParams.Builder
     */
    public static SkuDetailsParams.Builder getProducts() {
        // The list has one entry, so a details query returns at most the remove-ads product.
        List<String> skuList = new ArrayList<>();
        skuList.add(PRODUCT_ID_REMOVE_ADS);
        SkuDetailsParams.Builder inapp = SkuDetailsParams.newBuilder();
        inapp.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        return inapp;
    }

    public void setMyInappBillingListener(MyInappBillingListener myInappBillingListener) {
        // Replaces any earlier listener, so only the latest one gets callbacks; null silences all
        // results.
        this.myInappBillingListener = myInappBillingListener;
    }

    public static MyBillingUtility getInstance(Activity activity) {

        // Created on the first call only; later calls ignore their activity argument and return
        // that same instance.
        if (instance == null) {
            instance = new MyBillingUtility(activity);
        }
        return instance;
    }

}
