/*
 * Registers a default-network callback only while the LiveData has active observers. On each
 * available or lost event it posts a fresh reading of the active network, rather than using the
 * network the event names. onActive sets the value directly before registering, so a new observer
 * gets a state at once.
 */
package com.syvelia.downloader.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.LiveData

/**
 * The state of the connection: 0 none, 1 Wi-Fi, 2 another network. Observers get the current state
 * as soon as they become active, then every change.
 */
class MonitorConnection(context: Context) : LiveData<Int>() {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // postValue, because these callbacks do not run on the main thread.
            postValue(currentState())
        }

        override fun onLost(network: Network) {
            postValue(currentState())
        }
    }

    private fun currentState(): Int {
        val info = connectivityManager.activeNetworkInfo
        return when {
            // A missing or unconnected network gives 0. Wi-Fi is known by type alone, so any other
            // connected type gives 2.
            info == null || !info.isConnected -> 0
            info.type == ConnectivityManager.TYPE_WIFI -> 1
            else -> 2
        }
    }

    override fun onActive() {
        value = currentState()
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
    }

    override fun onInactive() {
        // Unregistering here means no callbacks arrive while nobody observes.
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }
}
