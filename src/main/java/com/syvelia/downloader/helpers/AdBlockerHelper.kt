package com.syvelia.downloader.helpers

import android.content.Context
import android.webkit.WebResourceResponse
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide singleton; the first caller's context is kept for reading assets.
 */
class AdBlockerHelper private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var INSTANCE: AdBlockerHelper? = null
        fun getInstance(context: Context): AdBlockerHelper {
            return INSTANCE ?: synchronized(this) {
                val instance = INSTANCE ?: AdBlockerHelper(context)
                INSTANCE = instance
                instance
            }
        }
    }

    private val AD_HOSTS_FILE = "ad_host.txt"
    private val AD_HOSTS: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Returns before the file is read, so until the thread finishes isAd sees only the hosts added
     * so far; a second call reads the file again, and hosts already held stay once.
     */
    fun initialize() {
        // reading from ad_host.txt, performed in a background thread
        Thread {
            context.assets.open(AD_HOSTS_FILE).bufferedReader().useLines { lines ->
                lines.forEach {
                    AD_HOSTS.add(it)
                }
            }
        }.start()
    }

    fun isAd(url: String): Boolean {
        val httpUrl = url.toHttpUrlOrNull()
        return isAdHost(httpUrl?.host)
    }

    /**
     * Checks the host and then each parent: a.b.example.com, b.example.com, example.com. A name
     * without a dot never matches.
     */
    private fun isAdHost(host: String?): Boolean {
        return if (host == null) {
            false
        } else {
            val index = host.indexOf(".")
            index >= 0 && (AD_HOSTS.contains(host) || index + 1 < host.length && isAdHost(
                host.substring(
                    index + 1
                )
            ))
        }
    }

    fun createEmptyWebResourceResponse(): WebResourceResponse {
        return WebResourceResponse(null, null, null)
    }


}
