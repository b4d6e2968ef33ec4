// Stand-in for the Google Mobile Ads SDK (not served here): initialises nothing and never serves an ad.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {}

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {}
}
