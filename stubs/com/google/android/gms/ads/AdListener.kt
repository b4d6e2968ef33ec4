// Stand-in for the Google Mobile Ads SDK (not served here): the ad callbacks, never called.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdLoaded() {}
}
