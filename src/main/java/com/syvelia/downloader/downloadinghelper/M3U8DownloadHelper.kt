/*
 * A process-wide singleton that saves one HLS stream in the background. newDownload picks the
 * playlist of the selected resolution and raises PumpHelper's download count. On the IO dispatcher
 * it reads the target folder from settings and asks PumpHelper for the file to write. save then
 * fetches the playlist and appends each segment's bytes to that file, in playlist order. A full
 * save adds a Downloads row. Either way the count is lowered again on the main thread, with a
 * badge on success or a toast on failure.
 */
package com.syvelia.downloader.downloadinghelper

import android.content.Context
import android.widget.Toast
import com.syvelia.downloader.data.AppDatabase
import com.syvelia.downloader.data.Downloads
import com.syvelia.downloader.data.DownloadsRepo
import com.syvelia.downloader.data.SettingRepo
import com.syvelia.downloader.model.M3U8VideoDetails
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

// Downloads the chosen variant of an HLS stream: its segments, in order, into one file
class M3U8DownloadHelper private constructor(private val context: Context) {
    private val settingRepo = SettingRepo.getInstance(AppDatabase.getInstance(context).settingDao())
    private val downloadRepo = DownloadsRepo.getInstance(AppDatabase.getInstance(context).downloadsDao())
    private val client = OkHttpClient()

    companion object {
        @Volatile
        private var instance: M3U8DownloadHelper? = null
        // Double-checked locking. The volatile read skips the lock once the instance is set, and
        // the second check inside synchronized stops two threads from each building one.
        fun getInstance(context: Context): M3U8DownloadHelper = instance ?: synchronized(this) {
            // Only the application context is kept, so this long-lived instance holds no Activity.
            instance ?: M3U8DownloadHelper(context.applicationContext).also { instance = it }
        }
    }

    fun newDownload(details: M3U8VideoDetails) {
        // An out-of-range selectedResolution gives null. The call then returns before anything is
        // counted or shown.
        val playlist = details.videoResolution.getOrNull(details.selectedResolution)?.videoLink ?: return
        // The same file name rule as PumpHelper's
        val title = details.videoTitle.toString().replace("[^A-Za-z0-9]".toRegex(), "")
        val pumpHelper = PumpHelper.getInstance(context)
        // The count is raised here and lowered once, in the main-thread block that both the saved
        // and failed outcomes reach.
        pumpHelper.increaseDownloadNumber()
        Toast.makeText(context, "Download Started", Toast.LENGTH_SHORT).show()
        CoroutineScope(Dispatchers.IO).launch {
            val settings = settingRepo.setting
            // The private location is used only when isPrivateFolder is exactly true. A null value
            // counts as false.
            val folder = File(if (settings.isPrivateFolder == true) settings.privateDownloadLocation!! else settings.downloadLocation!!)
            folder.mkdirs()
            // The file PumpHelper returns for the wanted path is the one written, deleted on
            // failure and recorded.
            val file = pumpHelper.getFileFullFile(File(folder, "$title.mp4"))
            val saved = try {
                save(playlist.toHttpUrl(), file)
                true
            } catch (e: IOException) {
                // A network or write error removes the partly written file, so no truncated video
                // is left behind.
                file.delete()
                false
            } catch (e: IllegalArgumentException) {
                // toHttpUrl throws this for a link it cannot parse. That happens before save opens
                // the file, so there is nothing to delete.
                false
            }
            if (saved) {
                // Only a complete save is recorded. Its name is the file name without the ".mp4"
                // extension.
                downloadRepo.insertDownload(Downloads(null, details.downloadFrom, file.absolutePath, file.nameWithoutExtension, null))
            }
            // The toast and the badge touch the UI, so they run on the main dispatcher.
            withContext(Dispatchers.Main) {
                pumpHelper.decreaseDownloadNumber()
                if (saved) {
                    pumpHelper.showBadgeDownloadCompleteBadge()
                } else {
                    Toast.makeText(context, "Could not download this stream. Please try again later.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // The playlist's segment lines are links relative to the playlist
    private fun save(playlist: HttpUrl, file: File) {
        // Blank lines and lines starting with "#" are dropped. Each remaining line is a segment
        // reference resolved against the playlist's own URL, so a bare name lands in the
        // playlist's folder. Lines that resolve cannot parse are skipped.
        val segments = fetch(playlist).use { it.string() }.lines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }.mapNotNull { playlist.resolve(it) }
        // This throws before the file is opened, so an empty playlist creates no file and counts
        // as a failed download.
        if (segments.isEmpty()) throw IOException("No segments in $playlist")
        // Segments are fetched one at a time and written in order into one stream. A failure
        // partway throws out of use, which closes the file first.
        file.outputStream().use { out ->
            segments.forEach { segment -> fetch(segment).use { it.byteStream().copyTo(out) } }
        }
    }

    private fun fetch(url: HttpUrl): ResponseBody {
        // execute blocks until the response arrives, which is why save runs only inside the IO
        // coroutine.
        val response = client.newCall(Request.Builder().url(url).build()).execute()
        if (!response.isSuccessful) {
            // The failed response is closed before throwing so its connection is released. On
            // success, the caller closes the body with use.
            response.close()
            throw IOException("HTTP ${response.code} for $url")
        }
        return response.body!!
    }
}
