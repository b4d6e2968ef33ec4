package com.syvelia.downloader.helpers

import android.content.Context
import com.syvelia.downloader.app.DownloaderPro

// Without a context the application's is used
class SharedPrefHelper(context: Context = DownloaderPro.mInstance) {
    private val preferences = context.getSharedPreferences("downloader_pref", Context.MODE_PRIVATE)

    // -1 when nothing is stored under the key
    fun getInt(key: String): Int = preferences.getInt(key, -1)

    fun putInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }
}
