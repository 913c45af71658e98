/*
 * Hosts the upload and trim screens in one fragment container and restores a remove-ads purchase.
 * onCreate wires the two buttons to swap fragments, and on a first creation only it shows the
 * upload screen and starts a clean-up. It then registers this activity as the billing listener and
 * connects. onConnectionReady queries purchases, and onPurchasesUpdated stores the purchased flag
 * and acknowledges what is still unacknowledged; the other billing callbacks ignore their results.
 */
package com.dalvolix.statusuploader.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dalvolix.statusuploader.PrefsUtils
import com.dalvolix.statusuploader.R
import com.dalvolix.statusuploader.fragments.TrimFragment
import com.dalvolix.statusuploader.fragments.UploadFragment
import com.dalvolix.statusuploader.inAppBilling.MyBillingUtility
import com.dalvolix.statusuploader.inAppBilling.MyInappBillingListener
import com.dalvolix.statusuploader.services.CleanUpService

class MainActivity : AppCompatActivity(), MyInappBillingListener {

    private lateinit var billingUtility: MyBillingUtility

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Each click builds a new fragment instance, and replace drops whatever the container
        // held.
        findViewById<View>(R.id.button_show_upload)!!.setOnClickListener { showFragment(UploadFragment()) }
        findViewById<View>(R.id.button_show_trim)!!.setOnClickListener { showFragment(TrimFragment()) }

        // A re-created activity keeps its fragment and the files of the current run.
        if (savedInstanceState == null) {
            // After re-creation the fragment manager restores the shown fragment itself, and the
            // clean-up is not started again; the tests check that a recreate starts no second
            // service.
            showFragment(UploadFragment())
            CleanUpService.startActionCleanUp(this, null, null)
        }

        // Restores a "remove ads" purchase made earlier.
        billingUtility = MyBillingUtility.getInstance(this)
        // The listener is set before connecting, so the ready callback, which queries purchases,
        // reaches this activity.
        billingUtility.setMyInappBillingListener(this)
        billingUtility.startConnection()
    }

    private fun showFragment(fragment: Fragment) {
        // commit is asynchronous, so the container changes only after pending transactions run;
        // the tests execute them or idle the looper before looking.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }

    override fun onConnectionReady() {
        billingUtility.queryPurchasesAsync()
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // A non-OK result or a null list leaves the stored flag as it was; nothing here ever sets
        // it back to false.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) return
        for (purchase in purchases) {
            // Only the remove-ads product in PURCHASED state counts, so a pending purchase stores
            // nothing.
            if (purchase.skus.contains(MyBillingUtility.PRODUCT_ID_REMOVE_ADS) &&
                purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                // The flag is stored before acknowledging, so it holds even if acknowledgement
                // fails, and it is written again on every query.
                PrefsUtils.storeIsPurchased(this, true)
                if (!purchase.isAcknowledged) {
                    // Already acknowledged purchases are skipped; the response arrives in
                    // onAcknowledgePurchaseResponse, which ignores it.
                    billingUtility.acknowledgePurchase(
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build())
                }
            }
        }
    }

    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?) {}

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {}

    override fun onConnectionAborted() {}
}
