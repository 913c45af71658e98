package com.ixroria.nixonplayer.ads

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.dalvolix.statusuploader.PrefsUtils
import com.dalvolix.statusuploader.Utils
import com.dalvolix.statusuploader.configs

class AdsUtils {

    companion object {

        private var homeScreenInter: InterstitialAd? = null
        var isHomeAdShown = false

        var isLoadingHomeScreenInter = false
        var isPlayPauseLoaded = false


        private fun isPurchased(context: Context): Boolean {
            return PrefsUtils.getIsPurchased(context)
        }

        fun showHomeScreenInter(context : Context) {
            // The first call with nothing loaded only starts a load and shows nothing; a later
            // call shows the cached ad.
            if(homeScreenInter == null) {
                loadHomeScreenInter(context);
            }
            else {
                // The ad is shown at most once per process; the flag stays set even when the ad
                // was never displayed.
                if (!isHomeAdShown)
                    // The context must be an Activity here, otherwise the cast throws.
                    homeScreenInter?.show(context as Activity)
                isHomeAdShown = true;
            }


        }

        fun loadHomeScreenInter(context : Context) {


            if (isPurchased(context)) return

            // Prevents overlapping loads; the loading flag is cleared only on failure, so after
            // one success no further load starts while the ad stays cached.
            if (homeScreenInter == null && !isLoadingHomeScreenInter) {

                val adRequest = AdRequest.Builder().build()
                InterstitialAd.load(
                    context, configs.ADMOB_HOME_SCREEN_INTER,
                    adRequest,
                    object : InterstitialAdLoadCallback() {
                        override fun onAdLoaded(interstitialAd: InterstitialAd) {
                            super.onAdLoaded(interstitialAd)
                            homeScreenInter = interstitialAd

                            Utils.log("AdLoaded")
                        }

                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            super.onAdFailedToLoad(loadAdError)
                            isLoadingHomeScreenInter = false

                            Utils.log("AdFailed")
                        }
                    })
                // Set after InterstitialAd.load returns, which assumes the callback does not run
                // synchronously inside load.
                isLoadingHomeScreenInter = true
            }
        }

        private fun loadAdmobBanner(context: Context, id: String, container: FrameLayout?) {
            if (isPurchased(context)) return
            val adView = AdView(context)
            if (container != null) {
                // Clears any earlier banner so repeated calls do not stack ad views in the same
                // container.
                container.removeAllViews()
            }
            container?.addView(adView)
            adView.adUnitId = id
            val adRequest: AdRequest = AdRequest.Builder().build()
            val adSize: AdSize = getAdSize(context)
            adView.adSize = adSize
            adView.loadAd(adRequest)
        }

        private fun getAdSize(context: Context?): AdSize {
            return AdSize.BANNER
        }

        private fun loadSQUAREAdmobBanner(context: Context, id: String, container: FrameLayout?) {
            if (isPurchased(context)) return
            val adView = AdView(context)
            if (container != null) {
                container.removeAllViews()
            }
            container?.addView(adView)
            adView.adUnitId = id
            val adRequest = AdRequest.Builder().build()
            val adSize = AdSize(
                300,
                250
            )
            adView.adSize = adSize
            adView.loadAd(adRequest)
            // The listener is attached after loadAd; isPlayPauseLoaded becomes true only on a
            // successful square banner load.
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    isPlayPauseLoaded = true
                }
            }
        }
    }
}
