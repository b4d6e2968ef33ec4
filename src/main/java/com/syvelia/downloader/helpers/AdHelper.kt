/*
 * Keeps one shared ad state: the last context, intent, activity and item id passed in, plus a
 * single interstitial. showAd and showGoogleAd store those values and create and load a fresh
 * interstitial, each with its own ad unit string; runAd and runGoogleAd show whichever
 * interstitial is loaded or start a new load. showAdOnly and showDownAd store the same values and
 * navigate at once without showing an ad. The ad listeners have empty bodies, so a close, failure
 * or load triggers nothing.
 */
package com.syvelia.downloader.helpers

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.syvelia.downloader.MainActivity
import com.syvelia.downloader.R
import com.syvelia.downloader.dialogs.LoadingDialog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

class AdHelper private constructor() {
    companion object {
        @Volatile
        private var INSTANCE: AdHelper? = null
        fun getInstance(): AdHelper {
            // Double-checked locking: the volatile field is read without the lock and checked
            // again inside it, so two threads cannot each create an instance.
            return INSTANCE ?: synchronized(this) {
                val instance = INSTANCE ?: AdHelper()
                INSTANCE = instance
                instance
            }
        }

    }

    /**
     * Assigned only by the show methods; reading it before any of them has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    private var intent: Intent? = null
    private var itemId: Int? = null
    private var activity: MainActivity? = null
    private var interstitialAd: InterstitialAd? = null

    fun showAd(context: Context, intent: Intent?, activity: MainActivity?, itemId: Int?) {
        this.context = context
        this.intent = intent
        this.activity = activity
        this.itemId = itemId
        showAds()
    }


    private fun showAds() {
        // Each call replaces the previous interstitial, dropping any ad that had already loaded.
        interstitialAd = InterstitialAd(context).apply {
            adUnitId = context.getString(R.string.google_interstital_ad_id)
            loadAd(AdRequest.Builder().build())
        }

       interstitialAd?.adListener = object : AdListener() {
            override fun onAdClosed() {
            }

            override fun onAdFailedToLoad(errorCode: Int) {
            }

            override fun onAdLoaded() {


            }
        }
    }


    fun runAd() {

        if (interstitialAd?.isLoaded!!) {
            interstitialAd?.show()
        } else {
            showAds()
        }
    }


    fun showGoogleAd(context: Context, intent: Intent?, activity: MainActivity?, itemId: Int?) {
        this.context = context
        this.intent = intent
        this.activity = activity
        this.itemId = itemId
        showGoogleAds()
    }


    private fun showGoogleAds() {
        interstitialAd = InterstitialAd(context).apply {
            adUnitId = context.getString(R.string.google_interstital_ad_id_one)
            loadAd(AdRequest.Builder().build())
        }

       interstitialAd?.adListener = object : AdListener() {
            override fun onAdClosed() {
            }

            override fun onAdFailedToLoad(errorCode: Int) {
            }

            override fun onAdLoaded() {

            }
        }
    }


    fun runGoogleAd() {

        if (interstitialAd?.isLoaded!!) {
            interstitialAd?.show()
        } else {
            showGoogleAds()
        }
    }




    /**
     * Navigates to the given intent or fragment, as showDownAd does.
     */
    fun showAdOnly(context: Context, intent: Intent?, activity: MainActivity?, itemId: Int?) {
        showDownAd(context, intent, activity, itemId)
    }


    private val loadingDialog by lazy { LoadingDialog() }
    private fun showLoader() {
        loadingDialog.show(
            (this.context as AppCompatActivity).supportFragmentManager,
            loadingDialog.javaClass.simpleName
        )
    }

    private fun hideLoader() {
        loadingDialog.dismissAllowingStateLoss()
    }


    fun showDownAd(context: Context, intent: Intent?, activity: MainActivity?, itemId: Int?) {
        this.context = context
        this.intent = intent
        this.activity = activity
        this.itemId = itemId
        gotoNextScreen()
    }


    /**
     * An intent takes priority over fragment navigation; with neither set nothing happens. The
     * fragment branch needs a non-null itemId and also makes it navView's selected item.
     */
    private fun gotoNextScreen() {
        if (intent != null) {
            context.startActivity(intent)
        } else if (activity != null) {
            activity!!.changeFragment(itemId!!)
            MainActivity.navView.selectedItemId = itemId!!
        }
    }
}
