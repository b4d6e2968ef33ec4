package com.syvelia.downloader.downloadinghelper

import com.syvelia.downloader.model.DownloadVideoData
import com.syvelia.downloader.model.M3U8VideoDetails
import com.syvelia.downloader.model.VideoResolution
import com.syvelia.downloader.objects.ApiCaller

import kotlin.concurrent.thread

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Reads an HLS playlist: the code behind the playlist site helpers (SiteHelpers.kt). A master
 * playlist gives its variant streams (#EXT-X-STREAM-INF, lowest BANDWIDTH first, with their
 * RESOLUTION); a media playlist is its own single stream.
 */
class M3U8PlaylistHelper(private val playlistUrl: String = "") {

    // The streams of the playlist given at construction, waiting for the fetch; empty when none
    fun startParse(): List<VideoResolution> {
        var list = emptyList<VideoResolution>()
        thread { list = readStreams(playlistUrl) }.join()
        return list
    }

    // The playlist given at construction, named after its file
    fun startParse(handler: (DownloadVideoData?, M3U8VideoDetails?) -> Unit) = startParse(playlistUrl, null, handler)

    // The streams of the playlist at url to handler once, off the main thread; (null, null) when none
    fun startParse(url: String, title: String?, handler: (DownloadVideoData?, M3U8VideoDetails?) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            val streams = readStreams(url)
            val name = title ?: url.substringBefore("?").substringAfterLast("/").substringBeforeLast(".")
            handler(null, if (streams.isEmpty()) null else M3U8VideoDetails(name, null, streams))
        }
    }

    private fun readStreams(url: String): List<VideoResolution> {
        val text = ApiCaller.getText(url) ?: return emptyList()
        if (!text.trimStart('\uFEFF', ' ', '\r', '\n').startsWith("#EXTM3U")) return emptyList()
        val base = url.toHttpUrlOrNull() ?: return emptyList()
        val variants = mutableListOf<Pair<Long, VideoResolution>>()
        var streamInf: String? = null
        for (line in text.lines().map { it.trim() }) {
            when {
                line.startsWith("#EXT-X-STREAM-INF:") -> streamInf = line
                line.isEmpty() || line.startsWith("#") -> {}
                streamInf != null -> {
                    // The line after #EXT-X-STREAM-INF is the variant's playlist
                    val size = RESOLUTION.find(streamInf)?.groupValues
                    val bandwidth = BANDWIDTH.find(streamInf)?.groupValues?.get(1)?.toLongOrNull() ?: 0
                    val link = base.resolve(line)?.toString() ?: line
                    variants += bandwidth to VideoResolution(link, size?.get(1)?.toInt(), size?.get(2)?.toInt(), null)
                    streamInf = null
                }
            }
        }
        if (variants.isEmpty()) return if (text.contains("#EXTINF")) listOf(VideoResolution(url, null, null, null)) else emptyList()
        return variants.sortedBy { it.first }.map { it.second }
    }

    companion object {
        private val RESOLUTION = Regex("RESOLUTION=(\\d+)x(\\d+)")
        private val BANDWIDTH = Regex("(?<![\\w-])BANDWIDTH=(\\d+)")
    }
}
