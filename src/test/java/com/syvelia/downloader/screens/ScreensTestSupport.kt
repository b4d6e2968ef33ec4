package com.syvelia.downloader.screens

import android.os.Looper
import com.syvelia.downloader.data.AppDatabase
import com.syvelia.downloader.data.DownloadsRepo
import com.syvelia.downloader.data.SettingRepo
import com.syvelia.downloader.downloadinghelper.PumpHelper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// Room, Glide and Pump answer on their own threads: run the main looper until the check holds
fun waitFor(check: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!check()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

// the database, its repos and PumpHelper are process singletons: each test starts on a fresh database
fun resetSingletons() {
    listOf(AppDatabase::class.java, SettingRepo::class.java, DownloadsRepo::class.java, PumpHelper::class.java).forEach {
        it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}
