// Stand-in for the Google Mobile Ads SDK (not served here): the initialisation callback type.
package com.google.android.gms.ads.initialization

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: Any?)
}
