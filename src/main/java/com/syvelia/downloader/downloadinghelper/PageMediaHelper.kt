package com.syvelia.downloader.downloadinghelper

import com.syvelia.downloader.model.DownloadVideoData
import com.syvelia.downloader.model.VideoResolution
import com.syvelia.downloader.objects.ApiCaller

import kotlin.concurrent.thread

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Reads the web page at url for its media: the code behind the page-URL site helpers
 * (SiteHelpers.kt). It looks at the page's meta tags (og:, twitter:), its video, audio, source and
 * img tags and the media links in its scripts. title names the item when the page has no title.
 */
class PageMediaHelper(private val url: String, private val title: String? = null) {

    // The page's videos, else its audio, to handler once and off the main thread; null when none
    fun startParse(handler: (DownloadVideoData?) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) { handler(readPage(false)) }
    }

    // The same as a return value; the fetch runs on a worker thread while the caller waits
    fun startParse(): DownloadVideoData? {
        var data: DownloadVideoData? = null
        thread { data = readPage(false) }.join()
        return data
    }

    // The page's pictures (og:image first, else its img tags) as a .jpg item, as startParse does
    fun getImage(handler: (DownloadVideoData?) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) { handler(readPage(true)) }
    }

    private fun readPage(image: Boolean): DownloadVideoData? {
        val base = url.toHttpUrlOrNull() ?: return null
        // Scripts write links as JSON strings: "https:\/\/..." or "\u002F"
        val page = (ApiCaller.getText(url) ?: return null).replace("\\/", "/")
            .replace("\\u002F", "/", true).replace("\\u0026", "&", true)
        val meta = HashMap<String, String>()
        val videos = mutableListOf<VideoResolution>()
        val audios = mutableListOf<VideoResolution>()
        val images = mutableListOf<VideoResolution>()
        var poster: String? = null
        var inAudio = false
        for (tag in TAG.findAll(page)) {
            val a = ATTR.findAll(tag.groupValues[2]).associate {
                it.groupValues[1].lowercase() to unescape(it.groupValues[2] + it.groupValues[3] + it.groupValues[4])
            }
            val type = a["type"]?.lowercase() ?: ""
            when (tag.groupValues[1].lowercase()) {
                "meta" -> {
                    val key = a["property"] ?: a["name"] ?: a["itemprop"]
                    if (key != null && a["content"] != null) meta.putIfAbsent(key.lowercase(), a["content"]!!)
                }
                "video" -> {
                    inAudio = false
                    poster = poster ?: a["poster"]
                    add(base, videos, a["src"], a["width"], a["height"])
                }
                "audio" -> {
                    inAudio = true
                    add(base, audios, a["src"], null, null)
                }
                "source" -> when {
                    type.startsWith("audio/") || (type.isEmpty() && inAudio) -> add(base, audios, a["src"], null, null)
                    type.isEmpty() || type.startsWith("video/") ->
                        add(base, videos, a["src"], a["width"], a["height"] ?: a["res"] ?: a["size"] ?: a["label"])
                }
                "img" -> add(base, images, a["src"], a["width"], a["height"])
            }
        }
        // Meta links come first; og:video may also name a player page, so only media files count
        val metaVideos = mutableListOf<VideoResolution>()
        val metaAudios = mutableListOf<VideoResolution>()
        val metaImages = mutableListOf<VideoResolution>()
        val videoType = meta["og:video:type"] ?: ""
        for (key in listOf("og:video:secure_url", "og:video:url", "og:video", "twitter:player:stream")) {
            val link = meta[key] ?: continue
            if (videoType.startsWith("video/") || VIDEO_FILE.containsMatchIn(link.substringBefore("?")))
                add(base, metaVideos, link, meta["og:video:width"], meta["og:video:height"])
        }
        for (key in listOf("og:audio:secure_url", "og:audio:url", "og:audio")) add(base, metaAudios, meta[key], null, null)
        for (key in listOf("og:image:secure_url", "og:image:url", "og:image", "twitter:image")) {
            add(base, metaImages, meta[key], meta["og:image:width"], meta["og:image:height"])
        }
        for (link in MEDIA_LINK.findAll(page)) {
            add(base, if (link.groupValues[1].lowercase() in AUDIO_TYPES) audios else videos, unescape(link.value), null, null)
        }
        val name = (meta["og:title"] ?: meta["twitter:title"] ?: TITLE.find(page)?.groupValues?.get(1)?.let { unescape(it) })
            ?.trim()?.ifEmpty { null } ?: title ?: "Media_" + System.currentTimeMillis()
        val thumb = metaImages.firstOrNull()?.videoLink ?: poster?.let { base.resolve(it)?.toString() }
        val pictures = metaImages.ifEmpty { images }.distinctBy { it.videoLink }
        val media = (metaVideos + videos).distinctBy { it.videoLink }
        val sounds = (metaAudios + audios).distinctBy { it.videoLink }
        return when {
            image -> if (pictures.isEmpty()) null else DownloadVideoData(name, pictures, 0, pictures[0].videoLink, ".jpg")
            media.isNotEmpty() -> DownloadVideoData(name, media, 0, thumb ?: media[0].videoLink, ".mp4")
            sounds.isNotEmpty() -> DownloadVideoData(name, sounds, 0, thumb, ".mp3")
            else -> null
        }
    }

    // Adds link, made absolute, with its size; streaming playlists and blob:/data: links are left out
    private fun add(base: HttpUrl, list: MutableList<VideoResolution>, link: String?, width: String?, height: String?) {
        val absolute = link?.trim()?.let { base.resolve(it) } ?: return
        if (absolute.encodedPath.endsWith(".m3u8", true) || absolute.encodedPath.endsWith(".mpd", true)) return
        val fromLink = SIZE_IN_LINK.find(absolute.encodedPath)?.groupValues
        list += VideoResolution(
            absolute.toString(),
            number(width) ?: fromLink?.get(1)?.toIntOrNull(),
            number(height) ?: fromLink?.let { (it[2] + it[3]).toIntOrNull() },
            null
        )
    }

    private fun number(text: String?) = text?.let { Regex("\\d+").find(it)?.value?.toIntOrNull() }

    private fun unescape(text: String) = text.replace("&quot;", "\"").replace("&#39;", "'").replace("&#039;", "'")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")

    companion object {
        private val TAG = Regex("<(meta|video|audio|source|img)\\b([^>]*)>", RegexOption.IGNORE_CASE)
        private val ATTR = Regex("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))")
        private val TITLE = Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE)
        private val AUDIO_TYPES = listOf("mp3", "m4a", "aac", "ogg", "wav")
        private val VIDEO_FILE = Regex("\\.(mp4|m4v|webm|mov)$", RegexOption.IGNORE_CASE)
        private val MEDIA_LINK = Regex(
            "https?://[^\\s\"'<>\\\\]+?\\.(mp4|m4v|webm|mov|mp3|m4a|aac|ogg|wav)(?![\\w.\\-/])(?:[?#][^\\s\"'<>\\\\)]*)?",
            RegexOption.IGNORE_CASE
        )
        // "1280x720" or "720p" in a link's path
        private val SIZE_IN_LINK = Regex("(?<![0-9])(?:([0-9]{3,4})x([0-9]{3,4})|([0-9]{3,4})p)(?![a-z0-9])", RegexOption.IGNORE_CASE)
    }
}
