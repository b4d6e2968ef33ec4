package com.syvelia.downloader.helpers

import android.content.Context
import android.net.ConnectivityManager

object NetworkHelper {
    // True while the device has a connected network
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
