package com.syvelia.downloader.objects

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object ApiCaller {
    private const val USER_AGENT =
        "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0 Mobile Safari/537.36"
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // Where getDailyData asks for a video's title and thumbnail; the id follows
    var dailyDataUrl = "https://api.dailymotion.com/video/"

    /**
     * The body at url as text, or null when the request fails or is not answered with 2xx. It
     * blocks, so callers run it off the main thread.
     */
    fun getText(url: String): String? = try {
        val request = Request.Builder().url(url).header("User-Agent", USER_AGENT).build()
        client.newCall(request).execute().use { if (it.isSuccessful) it.body?.string() else null }
    } catch (e: Exception) {
        null
    }

    /**
     * Hands the thumbnail and title of the Dailymotion video id to handler, once and off the main
     * thread; error is set (and the rest null) when they can't be had.
     */
    fun getDailyData(id: String, handler: (error: String?, thumb: String?, title: String?) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            val json = try {
                JSONObject(getText("$dailyDataUrl$id?fields=title,thumbnail_url")!!)
            } catch (e: Exception) {
                null
            }
            if (json == null) {
                handler("no data for video $id", null, null)
            } else {
                handler(null, json.optString("thumbnail_url").ifEmpty { null }, json.optString("title").ifEmpty { id })
            }
        }
    }
}
