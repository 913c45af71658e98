/*
 * Robolectric tests of ads, purchases and clean-up around MainActivity. The home-screen
 * interstitial is never requested for a paid user, and for a free user three requests log exactly
 * one load and one show under the InterstitialAd tag. onPurchasesUpdated stores the remove-ads
 * flag for a purchased purchase but not for a pending one. The clean-up service started on a first
 * launch, and not on re-creation, deletes the trimmed cache and empties the vids folder.
 */
package com.dalvolix.statusuploader.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.dalvolix.statusuploader.PrefsUtils;
import com.dalvolix.statusuploader.activities.MainActivity;
import com.dalvolix.statusuploader.configs;
import com.dalvolix.statusuploader.inAppBilling.MyBillingUtility;
import com.ixroria.nixonplayer.ads.AdsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AdsPurchaseCleanUpTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void interstitialLoadsThenShowsOnceAndNeverForAPaidUser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The paid flag is set before asking, so no ad log line may appear.
        PrefsUtils.storeIsPurchased(activity, true);
        AdsUtils.Companion.showHomeScreenInter(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());

        PrefsUtils.storeIsPurchased(activity, false);
        // The first free request loads; idling lets the load finish before the next requests.
        AdsUtils.Companion.showHomeScreenInter(activity);
        shadowOf(Looper.getMainLooper()).idle();
        AdsUtils.Companion.showHomeScreenInter(activity);
        // Two more requests after loading add a single show between them.
        AdsUtils.Companion.showHomeScreenInter(activity);
        String unit = configs.ADMOB_HOME_SCREEN_INTER;
        // The exact list checks both the count and the order: load, then show.
        assertEquals("[load " + unit + ", show " + unit + "]",
                ShadowLog.getLogsForTag("InterstitialAd").stream().map(log -> log.msg).toList().toString());
    }

    @Test
    public void aPurchasedRemoveAdsPurchaseIsStoredAndAPendingOneIsNot() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // The billing library reads raw state 4 as pending, so the flag stays false.
        activity.onPurchasesUpdated(ok, Collections.singletonList(removeAds(4)));
        assertFalse(PrefsUtils.getIsPurchased(activity));
        // Raw state 0 reads as purchased, so the flag is stored.
        activity.onPurchasesUpdated(ok, Collections.singletonList(removeAds(0)));
        assertTrue(PrefsUtils.getIsPurchased(activity));
    }

    @Test
    public void aFreshStartDeletesTheFilesOfAnEarlierRun() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Keeps the intent from the first creation to run the service with it below.
        Intent cleanUp = shadowOf(application).getNextStartedService();
        controller.recreate();
        // A recreate passes saved state, so no second clean-up is started.
        assertNull(shadowOf(application).getNextStartedService());

        File files = application.getExternalFilesDir(null);
        File vids = new File(files, "vids");
        vids.mkdirs();
        assertTrue(new File(vids, "cut_video_000.mp4").createNewFile());
        // These files mimic the output of an earlier run: one piece in vids and the trimmed cache.
        assertTrue(new File(files, "trimmed_cache.mp4").createNewFile());
        CleanUpService service = Robolectric.buildService(CleanUpService.class, cleanUp).create().get();
        // Robolectric does not run the service's work by itself, so onHandleIntent is called
        // directly.
        service.onHandleIntent(cleanUp);
        // Only vids is left: the cache file is gone, and the folder itself is kept.
        assertArrayEquals(new File[]{vids}, files.listFiles());
        assertEquals(0, vids.listFiles().length);
    }

    /**
     * Purchase parses this JSON, and the product id matches the constant the activity checks.
     */
    private static Purchase removeAds(int purchaseState) throws Exception {
        return new Purchase("{\"productId\":\"" + MyBillingUtility.PRODUCT_ID_REMOVE_ADS + "\",\"purchaseState\":"
                + purchaseState + ",\"purchaseToken\":\"token\",\"acknowledged\":false}", "signature");
    }
}
