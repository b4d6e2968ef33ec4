package com.syvelia.downloader.data

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.syvelia.downloader.downloadinghelper.M3U8DownloadHelper
import com.syvelia.downloader.downloadinghelper.PumpHelper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// Room and WorkManager answer on their own threads: run the main looper until the check holds
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

// the first value of a Room LiveData that passes the check
fun <T> LiveData<T>.await(check: (T) -> Boolean = { true }): T {
    val observer = Observer<T> {}
    observeForever(observer)
    try {
        waitFor { value?.let(check) == true }
        return value!!
    } finally {
        removeObserver(observer)
    }
}

// the database, the repos and the download helpers are process singletons: each test starts on a fresh database
fun resetDataSingletons() {
    listOf(AppDatabase::class.java, SettingRepo::class.java, TabsRepo::class.java, HistoryRepo::class.java,
        BookmarkRepo::class.java, DownloadsRepo::class.java, PumpHelper::class.java, M3U8DownloadHelper::class.java).forEach {
        it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}
