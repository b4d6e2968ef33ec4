package com.syvelia.downloader.helpers

import android.app.Activity

// The browser's ad filter, on AdBlockerHelper's host list
class BrowserManager(activity: Activity) {

    private val adBlockerHelper = AdBlockerHelper.getInstance(activity.applicationContext)

    fun checkUrlIfAds(url: String): Boolean = adBlockerHelper.isAd(url)

    // Reads ad_host.txt again; hosts already held stay once
    fun updateAdFilters() {
        adBlockerHelper.initialize()
    }
}
