/*
 * Turns page URLs and the resource URLs a page loads into DownloadVideoData descriptions and hands
 * them to a callback supplied by the caller. parseVideoFromWebViewUrl matches the page URL against
 * site substrings and starts a per-site helper. parseVideoFromInsideUrl builds results directly
 * for a few known resource hosts and sends every other URL to parseLinkForOtherFormat. That method
 * opens a connection, chooses a result from the Content-Type header, and passes playlist responses
 * on to fetchRecordFromM3U8File. One instance keeps flags and a list of Instagram image URLs
 * across calls, so what a call reports can depend on earlier calls on the same instance. Several
 * paths call the handler from a coroutine or a new thread rather than from the caller's thread.
 */
package com.syvelia.downloader.downloadinghelper

import android.media.MediaMetadataRetriever
import android.util.Log

import com.syvelia.downloader.model.DownloadVideoData
import com.syvelia.downloader.model.M3U8VideoDetails
import com.syvelia.downloader.model.VideoResolution
import com.syvelia.downloader.objects.ApiCaller

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Each instance carries state across calls: two search flags that helper callbacks update, and a
 * list of Instagram image URLs collected since the last Instagram page URL. The fields are plain
 * vars with no locking.
 */
class DownloadVideoParser {
    private var isMasterM3U8Get = false
    /**
     * Cleared when a site helper starts on a page URL, and set back to true only when that helper
     * reports null. It therefore reads false while a helper runs or after one has found data. Some
     * branches clear it before checking the path segment, so it can stay false even though no
     * helper ran.
     */
    private var haveToSearchForVideo = true
    /**
     * Same pattern as the video flag, but only the soundcloud.com and mixcloud.com branches update
     * it.
     */
    private var haveToSearchForAudio = true
    /**
     * Holds _n.jpg URLs seen while on an instagram.com/p/ page, in arrival order. It is emptied
     * each time parseVideoFromWebViewUrl gets any instagram.com URL. parseVideoFromInsideUrl
     * reports the second-to-last entry once two or more are present.
     */
    private val instagramLink = mutableListOf<String>()
    private val TAG = DownloadVideoParser::class.java.simpleName

    /**
     * Picks a helper by the first matching substring in the page URL, in the order written, so a
     * URL containing two site names goes to the earlier branch. Matching ignores case except in
     * the flickr, nicovideo, bilibili and yahoo checks. Most branches also require a path segment
     * such as /video/; when it is absent, nothing is reported. If no branch matches, the handler
     * is never called.
     */
    fun parseVideoFromWebViewUrl(url: String, webViewTitle: String, handler: (DownloadVideoData?) -> Unit) {
        Log.d(TAG, "parseVideoFromWebViewUrl: is called")
        when {
            url.contains("vimeo.com", true) -> {
                // The flag is cleared before starting and reset from the callback, so it stays
                // false for as long as the helper is working. The same pattern repeats in most
                // branches below.
                haveToSearchForVideo = false
                VimeoHelper(url).startParse {
                    haveToSearchForVideo = it == null
                    handler(it)
                }
            }
            url.contains("twitter.com", true) -> {
                // The flag is cleared before the /status/ check. A twitter.com page without
                // /status/ therefore leaves it false and starts no helper.
                haveToSearchForVideo = false
                if (url.contains("/status/", true)) {
                    TwitterHelper(url).startParse {
                        haveToSearchForVideo = it == null
                        handler(it)
                    }
                }
            }
            url.contains("myspace.com/", true) -> {
                haveToSearchForVideo = false
                if (url.contains("/video/", true)) {
                    MySpaceHelper(url).startParse {
                        haveToSearchForVideo = it == null
                        handler(it)
                    }
                }
            }
            url.contains("ted.com/", true) -> {
                haveToSearchForVideo = false
                if (url.contains("/talks/",true)) {
                    TedDownloadHelper(url).startParse {
                        Log.e(TAG, "parseVideoFromWebViewUrl: $url")
                        haveToSearchForVideo = it == null
                        handler(it)
                    }
                }
            }
            url.contains("cnet.com/", true) -> {
                haveToSearchForVideo = false
                if (url.contains("/videos/", true)) {
                    CnetHelper(url).startParse {
                        haveToSearchForVideo = it == null
                        handler(it)
                    }
                }
            }
            url.contains("edition.cnn.com/", true) -> {
                haveToSearchForVideo = false
                if (url.contains("/videos/", true)) {
                    CNNHelper(url).startParse {
                        haveToSearchForVideo = it == null
                        handler(it)
                    }
                }
            }
            // This check passes no ignoreCase argument, so a host written in upper case does not
            // match here.
            url.contains("flickr.com") -> {
                haveToSearchForVideo = false
                FlickrHelper(url).startParse {
                    haveToSearchForVideo = it == null
                    handler(it)
                }
            }
            url.contains("liveleak.com", true) -> {
                haveToSearchForVideo = false
                if (url.contains("/view", true)) {
                    LiveLeakHelper(url).startParse {
                        haveToSearchForVideo = it == null
                        handler(it)
                    }
                }
            }
            url.contains("nbcnews.com", true) -> {
                haveToSearchForVideo = false
                NbcNewsHelper(url).startParse {
                    haveToSearchForVideo = it == null
                    handler(it)
                }
            }
            url.contains("nytimes.com/", true) -> {
                haveToSearchForVideo = false
                if (url.contains("/video/", true)) {
                    NYTimesHelper(url).startParse {
                        haveToSearchForVideo = it == null
                        handler(it)
                    }
                }
            }
            url.contains(".veoh.com", true) -> {
                haveToSearchForVideo = false
                if (url.contains("/watch/", true)) {
                    VeohHelper(url).startParse {
                        haveToSearchForVideo = it == null
                        handler(it)
                    }
                }
            }
            // This helper and the next two return their result from startParse instead of using a
            // callback. The handler is therefore called on this thread once parsing returns. These
            // three branches leave both flags unchanged.
            url.contains(".indiatoday.", true) -> {
                if (url.contains("/video/", true)) {
                    val data = IndiaTodayHelper(url).startParse()
                    handler.invoke(data)
                }
            }
            url.contains(".timesofindia.", true) -> {
                // Either /videos/ (ignoring case) or /videoshow/ (matching case) is enough to
                // start the helper.
                if (url.contains("/videos/", true) || url.contains("/videoshow/")) {
                    val data = TimesOfIndiaHelper(url).startParse()
                    handler.invoke(data)
                }
            }
            url.contains("aajtak.", true) -> {
                if (url.contains("/video/")) {
                    val data = AajTakHelper(url).startParse()
                    handler.invoke(data)
                }
            }
            url.contains("soundcloud.com", true) -> {
                // Both this branch and the mixcloud.com one use SoundCloudHelper, and both track
                // the audio flag instead of the video flag.
                haveToSearchForAudio = false
                SoundCloudHelper(url).startParse {
                    haveToSearchForAudio = it == null
                    handler(it)
                }
            }
            url.contains("mixcloud.com", true) -> {
                haveToSearchForAudio = false
                SoundCloudHelper(url).startParse {
                    haveToSearchForAudio = it == null
                    handler(it)
                }
            }
            url.contains("cbsnews.com", true) -> {
                haveToSearchForVideo = false
                CbsNewsHelper(url).startParse {
                    haveToSearchForVideo = it == null
                    handler(it)
                }
            }
            // nicovideo.jp pages share this branch and its helper. Here the flag is cleared only
            // after the path check passes, unlike the branches above.
            url.contains("facebook.com", true) || url.contains("nicovideo.jp/") -> {
                Log.e("myTAG", "getting facebook video")
                if (url.contains("/videos/", true) || url.contains("/watch/", true)) {
                    haveToSearchForVideo = false
                    FacebookVideoHelper(url).startParse {
                        haveToSearchForVideo = it == null
                        handler(it)
                    }
                }
            }
            url.contains("instagram.com", true) -> {
                // Any instagram.com page URL discards the images collected for the previous post,
                // so the count checked in parseVideoFromInsideUrl starts again from zero.
                instagramLink.clear()
                if (url.contains("/p/", true)) {
                    instagramLink.clear()
                    haveToSearchForVideo = false
                    Log.e(TAG, "parseVideoFromWebViewUrl: $url")
                    InstagramVideoHelper(url).startParse {
                        // The flag returns to true when no video was found, even though the image
                        // fallback then runs and may still call the handler.
                        haveToSearchForVideo = it == null
                        if (it == null) {
                            // No video in the post, fall back to its image
                            InstagramVideoHelper(url ).getImage { image ->
                                handler(image)
                            }
                        } else {
                            handler(it)
                        }
                    }
                }
            }
            url.contains("video.foxnews.com/", true) -> {
                if (url.contains("/v/", true)) {
                    haveToSearchForVideo = false
                    FoxHelper(url).startParse {
                        haveToSearchForVideo = it == null
                        handler(it)
                    }
                }
            }
            url.contains("godtube.com/", true) -> {
                if (url.contains("/watch/", true)) {
                    haveToSearchForVideo = false
                    GodTubeHelper(url).startParse {
                        haveToSearchForVideo = it == null
                        handler(it)
                    }
                }
            }
            // This branch and the pbs.org one do not clear the flag before starting NHLHelper;
            // they only set it from the result.
            url.contains(".nhl.com/", true) -> {
                if (url.contains("/video", true)) {
                    NHLHelper(url).startParse {
                        haveToSearchForVideo = it == null
                        handler(it)
                    }
                }
            }
            // pbs.org /video/ pages are handled by the same NHLHelper as the nhl.com branch.
            url.contains("pbs.org", true) -> {
                if (url.contains("/video/", true)) {
                    NHLHelper(url).startParse {
                        haveToSearchForVideo = it == null
                        handler(it)
                    }
                }
            }
            // indianexpress.com /videos/ pages go through FoxHelper, the same helper as the
            // foxnews branch.
            url.contains("indianexpress.com/",true) -> {
                if (url.contains("/videos/",true)) {
                    haveToSearchForVideo = false
                    FoxHelper(url).startParse {
                        haveToSearchForVideo = it == null
                        handler(it)
                    }
                }
            }
            url.contains("bilibili.com/") -> {
                if (url.contains("/video/", true)) {
                    haveToSearchForVideo = false
                    BiliBliHelper(url).startParse {
                        haveToSearchForVideo = it == null
                        handler(it)
                    }
                }
            }
            url.contains("ok.ru/", true) -> {
                haveToSearchForVideo = false
                OkRuHelper(url).startParse {
                    haveToSearchForVideo = it == null
                    handler(it)
                }
            }
            // yahoo.com pages and, below, zdnet.com /video/ pages use CNNHelper. The yahoo check
            // has no path condition and matches case-sensitively.
            url.contains("yahoo.com") -> {
                haveToSearchForVideo = false
                CNNHelper(url).startParse {
                    haveToSearchForVideo = it == null
                    handler(it)
                }
            }
            url.contains("zdnet.com/",true) -> {
                if (url.contains("/video/",true)) {
                    haveToSearchForVideo = false
                    CNNHelper(url).startParse {
                        haveToSearchForVideo = it == null
                        handler(it)
                    }
                }
            }
            // This is the only helper that receives the page title, and this branch leaves both
            // flags untouched.
            url.contains("viddsee.com", true) -> {
                if (url.contains("/video/", true)) {
                    ViddSeeHelper(url, webViewTitle).startParse {
                        handler(it)
                    }
                }
            }
        }
    }

    /**
     * Examines one resource URL loaded inside the page, using the page URL and title as context.
     * Known hosts become a DownloadVideoData with fixed fields and a null M3U8VideoDetails, and
     * URLs matching no branch are probed by parseLinkForOtherFormat. The first matching branch
     * wins, so the Facebook check, which tests both URLs, runs before the broader substring
     * checks. Depending on the branch, the handler runs on the caller's thread, a coroutine thread
     * or a plain background thread.
     */
    fun parseVideoFromInsideUrl(
        url: String, webViewUrl: String, webviewTitle: String, handler: (DownloadVideoData?, M3U8VideoDetails?) -> Unit
    ) {

        when {
            webViewUrl.contains("facebook.com") && url.contains("bytestart") -> {
                var videoUrl = url
                // The current time in milliseconds makes titles differ between captures of the
                // same page.
                val videoTitle = "Facebook_" + System.currentTimeMillis()
                // Example: for ...fbcdn.net/v/clip.mp4?oh=1&bytestart=0&byteend=99, the kept part
                // runs from "fbcdn" up to "&bytestart" and gives fbcdn.net/v/clip.mp4?oh=1 behind
                // the fixed prefix. When "&bytestart" is absent, for instance when the URL has
                // ?bytestart, lastIndexOf is -1 and the URL is used unchanged.
                val lastIndexOf = videoUrl.lastIndexOf("&bytestart")
                val firstIndexOf = videoUrl.indexOf("fbcdn")
                // Rebuild the CDN link without the byte range parameters
                if (lastIndexOf > 0) {
                    videoUrl = "https://video.xx.${videoUrl.substring(firstIndexOf, lastIndexOf)}"
                }
                var isAudioLink = true
                // The metadata probe reads the remote file, so it runs in GlobalScope off the
                // caller's thread. The handler is then called from that coroutine.
                GlobalScope.launch {
                    // A link the retriever can't read is treated as an audio stream
                    val metaRetriver = MediaMetadataRetriever()
                    try {
                        // MediaMetadataRetriever.setDataSource throws IllegalArgumentException, a
                        // RuntimeException, when it cannot open the URL. That throw is what routes
                        // a link to the audio case.
                        metaRetriver.setDataSource(videoUrl, HashMap<String, String>())
                        isAudioLink = false
                        Log.e(TAG, "video link: $videoUrl")
                    } catch (e: RuntimeException) {
                        Log.d(TAG, e.message!!)
                        Log.e(TAG, "audio link: $videoUrl")
                        isAudioLink = true
                    } finally {
                        // Released in finally so the native retriever is freed whether or not the
                        // probe succeeded.
                        metaRetriver.release()
                    }
                    if (!isAudioLink) {
                        Log.e(TAG, "invoking handler $videoUrl")
                        // Width and height are fixed values and are not read from the retriever.
                        val listOfResolution = mutableListOf(
                            VideoResolution(videoUrl, 1280, 720, null)
                        )
                        // The video URL doubles as thumbUrl, and duration is left at 0.
                        val data = DownloadVideoData(
                            title = videoTitle,
                            listOfResolution = listOfResolution.distinct(),
                            duration = 0,
                            thumbUrl = videoUrl,
                            extension = ".mp4"
                        )
                        handler.invoke(data, null)
                    } else {
                        // Audio-only links are only logged, and the handler is not called for
                        // them.
                        Log.d(TAG, "parseVideoFromInsideUrl: file is audio")
                    }
                }
            }
            url.contains("instagram.", true) -> {
                when {
                    // Video files are reported immediately with fixed 1280x720 values. Images go
                    // through the collecting branch below.
                    url.contains("_n.mp4",true) -> {
                        val listOfResolution = mutableListOf(
                            VideoResolution(url, 1280, 720, null)
                        )
                        val title = webviewTitle + "_" + System.currentTimeMillis()
                        handler.invoke(
                            DownloadVideoData(
                                title = title,
                                listOfResolution = listOfResolution.distinct(),
                                duration = 0,
                                thumbUrl = url,
                                extension = ".mp4"
                            ),
                            null
                        )
                    }
                    url.contains("_n.jpg") -> {
                        when {
                            // 150x150 images, and images loaded while the page is not an
                            // instagram.com/p/ post, return before they reach the list.
                            url.contains("s150x150") -> return
                            !webViewUrl.contains("instagram.com/p/") -> return
                        }
                        try {
                            instagramLink.add(url)
                            // A post that loads images A, B, C in that order: A alone reports
                            // nothing, B reports A, and C reports B. Each image is thus reported
                            // one step late, and the last one loaded stays only in the list.
                            if (instagramLink.size > 1) {
                                val title = webviewTitle + "_" + System.currentTimeMillis()
                                val videoUrl = instagramLink[instagramLink.lastIndex - 1]
                               handler.invoke(
                                   DownloadVideoData(
                                       title = title,
                                       listOfResolution = mutableListOf(VideoResolution(videoUrl = videoUrl, width = null, height = null, thumb = null)),
                                       duration = 0,
                                       thumbUrl = videoUrl,
                                       extension = ".jpg"
                                   ),
                                   null
                               )
                            }
                        } catch (e: Exception) {

                        }
                    }
                }
            }
            url.contains("dailymotion.com", true) -> {
                // Only manifest requests are handled. Other dailymotion.com resource URLs produce
                // no call.
                if (url.contains("www.dailymotion.com/cdn/manifest", true)) {
                    // startParse returns the stream list directly on this thread. Both paths below
                    // de-duplicate the list by height before sorting it.
                    val list = DailymotionHelper(url).startParse()
                    // Manifests seen on firstpost.com pages get a generated title and no lookup.
                    // All other pages fetch their title and thumbnail through ApiCaller using the
                    // video id.
                    if (webViewUrl.contains("firstpost.com/", true)) {
                        val title = "Firstpost_" + System.currentTimeMillis()
                        // thumbUrl carries the first stream link here, or a fixed logo image when
                        // the parser found no streams. On this path the handler is called even
                        // when the list is empty.
                        val thumb = if (list.isEmpty()) {
                            "https://static.firstpost.com/assets/images/fp-logo_new.png"
                        } else {
                            list[0].videoLink
                        }
                        // distinctBy keeps the first entry for each height, and sortedBy then
                        // orders them ascending. For example, heights 720, 480, 720 become 480,
                        // 720.
                        handler.invoke(
                            DownloadVideoData(title = title,
                                listOfResolution =  list.distinctBy { it.height }
                                .sortedBy { it.height }, duration = 0,
                                thumbUrl = thumb,
                                extension = ".mp4")
                            , null)
                    } else {
                        // Takes the text between the last "/" and the first "?". For example,
                        // .../video/x7abc?start=0 gives x7abc. With no "?", indexOf is -1 and
                        // substring throws, so the catch keeps everything after the last "/". The
                        // same fallback applies when "?" comes before the last "/".
                        val id = try {
                            webViewUrl.substring(webViewUrl.lastIndexOf("/") + 1, webViewUrl.indexOf("?"))
                        } catch (e: Exception) {
                            webViewUrl.substring(webViewUrl.lastIndexOf("/") + 1)
                        }
                        // The handler is called only when the lookup reports no error; on error
                        // nothing is reported. An empty stream list yields null data even after a
                        // successful lookup.
                        ApiCaller.getDailyData(id) { error, thumb, title ->
                            if (error == null) {
                                val data = DownloadVideoData(
                                    title = title, listOfResolution = list.distinctBy { it.height }.sortedBy { it.height },duration = 0, thumbUrl = thumb, extension = ".mp4"
                                )
                                if (list.isEmpty()) {
                                    handler.invoke(null, null)
                                } else {
                                    handler.invoke(data, null)
                                }
                            }
                        }
                    }
                }
            }
            url.contains("media.tumblr.com/tumblr_", true) -> {
                // Width 0 and height 720 are fixed values and are not read from the file. The
                // ShareChat branch below uses the same values.
                val listOfResolution = mutableListOf(
                    VideoResolution(videoUrl = url, width = 0, height = 720, thumb = null)
                )
                val title = "Tumblr_" + System.currentTimeMillis()
                handler.invoke(
                    DownloadVideoData(title = title, listOfResolution = listOfResolution, duration = 0,
                        thumbUrl = url, extension = ".mp4"), null
                )
            }
            url.contains("cdn-ak.sharechat.com/", true) -> {
                val listOfResolution = mutableListOf(
                    VideoResolution(videoUrl = url, width = 0, height = 720, thumb = null)
                )
                val title = "ShareChat_" + System.currentTimeMillis()
                handler.invoke(
                    DownloadVideoData(title = title, listOfResolution = listOfResolution, duration = 0,
                        thumbUrl = url, extension = ".mp4"), null
                )
            }
            // "/tb/" may appear anywhere in the URL, and only requests containing .mp4 are used.
            url.contains("/tb/", true)-> {
                if (!url.contains(".mp4",true)) return
                val trimmedUrl = url.substringBeforeLast("?")
                val listOfResolution = mutableListOf(
                    VideoResolution(videoUrl = trimmedUrl, width = 0, height = 720, thumb = null)
                )
                val title = trimmedUrl.substringAfterLast("/").substringBeforeLast(".")
                handler.invoke(
                    DownloadVideoData(title = title, listOfResolution = listOfResolution, duration = 0,
                        thumbUrl = trimmedUrl, extension = ".mp4"), null
                )
            }
            url.contains("https://cdn.jwplayer.com/manifests/", true) -> {
                if (url.contains(".m3u8", true))
                    // Only .m3u8 manifests are forwarded, and the caller's handler is passed to
                    // TheHinduHelper unchanged.
                    TheHinduHelper(url).startParse(handler)
            }
            url.contains("https://www.viddsee.com", true) -> {
                // viddsee pages are parsed from the page url itself
            }
            else -> {
                // Any resource URL not matched above is probed over the network.
                parseLinkForOtherFormat(url, webviewTitle, handler)
            }
        }

    }

    /**
     * Starts a new Thread for each URL. The thread opens a connection, reads the Content-Type and
     * Content-Disposition headers, and picks a result by type, with URL substrings and the
     * disposition filename setting the title and extension. The playlist check is a separate if,
     * so a playlist URL also goes through the else-if chain by its type. A missing Content-Type
     * header makes type null; the first contains call then throws into the empty catch, and the
     * handler is not called.
     */
    private fun parseLinkForOtherFormat(url: String, webViewTitle: String, handler: (DownloadVideoData?, M3U8VideoDetails?) -> Unit) {
        Thread {
            var conection: URLConnection? = null
            try {
                conection = URL(url).openConnection()
                conection.connect()
                val type = conection.getHeaderField("content-type")
                val contentDisposition = conection.getHeaderField("Content-Disposition")
                var title: String? = null
                // Default extension for the package-archive branch. That branch may keep it,
                // overwrite it or null it, and the audio branch sets it to .mp3.
                var extension: String? = ".apk"
                // Three playlist MIME types, or .m3u8 in the URL, select the playlist path. An
                // audio/x-mpegurl response also enters the audio branch below, which returns for
                // that type, so only the playlist path reports it.
                if (type.contains("application/x-mpegurl",true) || type.contains("application/vnd.apple.mpegurl",true) || type.contains("audio/x-mpegurl",true) || url.contains(".m3u8",true)) {
                    fetchRecordFromM3U8File(url,webViewTitle,handler)
                }
                if (type.contains("application/vnd.android.package-archive") || type.contains("application/xapk-package-archive")) {
                    // The decoded URL is used as the download link. If decoding fails it is null,
                    // and the title falls back to the page title below.
                    val filename = decodeUrl(url)
                    if (contentDisposition != null) {
                        // Example: `attachment; filename="app.apk"` or `attachment; filename=app.apk`
                        // gives title "app" and extension ".apk"; a closing quote is dropped.
                        title = contentDisposition.substringAfterLast("filename=").trim('"').substringBeforeLast(".")
                        // A header with no dot makes lastIndexOf return -1. substring then throws,
                        // and the outer catch ends the thread without a call.
                        extension = contentDisposition.substring(contentDisposition.lastIndexOf(".")).trimEnd('"')
                    } else if (url.contains(".apk")) {
                        // Example: .../app-release.apk?token=1 decodes and trims to the title
                        // "app-release".
                        title = filename?.substringAfterLast("/")?.substringBeforeLast("?")?.substringBeforeLast(".") ?: webViewTitle + "_" +System.currentTimeMillis()
                    } else {
                        // Without a disposition header and without .apk in the URL, the title
                        // stays null and the extension is cleared, so the result carries neither.
                        extension = null
                    }
                    val listOfResolution = listOf(
                        VideoResolution(videoUrl = filename, width = null, height = null, thumb = null)
                    )
                    handler.invoke(
                        DownloadVideoData(title = title, listOfResolution = listOfResolution, duration = 0,
                            thumbUrl = null, extension = extension),null
                    )
                } else if (type.contains("binary/octet-stream")) {
                    when {
                        // Checked in the order .mp4, .apk, .zip. A URL containing several of these
                        // goes to the first, and one containing none is dropped.
                        url.contains(".mp4") -> {
                            val data = DownloadVideoData(
                                webViewTitle + "_" + System.currentTimeMillis(),
                                listOf(VideoResolution(url, null, 480, null)), duration = 0, thumbUrl = url, extension = ".mp4"
                            )
                            handler.invoke(data, null)
                        }
                        url.contains(".apk") -> {
                            val title = when {
                                url.contains("download.wetransfer.com") -> {
                                    // Keeps the text before the first dot of the last path
                                    // segment. For example, .../my.app.apk?x gives "my".
                                    url.substringAfterLast("/").substringBefore(".")
                                }
                                else -> {
                                    webViewTitle + "_" +System.currentTimeMillis()
                                }
                            }
                            val data = DownloadVideoData(
                                title,
                                listOf(VideoResolution(url, null, null, null)), duration = 0, thumbUrl = null, extension = ".apk"
                            )
                            handler.invoke(data, null)
                        }
                        url.contains(".zip") -> {
                            val title = when {
                                url.contains("download.wetransfer.com") -> {
                                    // Example: .../files.zip?token=a gives "files". The query is
                                    // cut before the extension is removed.
                                    url.substringAfterLast("/").substringBefore("?").substringBeforeLast(".")
                                }
                                else -> {
                                    webViewTitle + "_" + System.currentTimeMillis()
                                }
                            }
                            val data = DownloadVideoData(
                                title,
                                listOf(VideoResolution(url, null, null, null)), duration = 0, thumbUrl = null, extension = ".zip"
                            )
                            handler.invoke(data, null)
                        }
                    }

                } else if (type.contains("video/",true)) {
                    when {
                        // .ts and .m4s files, files named blank.mp4 and URLs from one listed host
                        // are skipped. return@Thread ends the thread without a call, and the
                        // finally block still runs.
                        url.contains(".ts") -> return@Thread
                        url.contains("blank.mp4") -> return@Thread
                        url.contains("inventory.vidazoo.com") -> return@Thread
                        url.contains(".m4s") -> return@Thread
                        else -> {
                            // Height 480 is a fixed value and is not read from the response.
                            val listOfResolution = listOf(
                                VideoResolution(videoUrl = url, width = null, height = 480, thumb = null)
                            )
                            val title = webViewTitle + "_" + System.currentTimeMillis()
                            val data = DownloadVideoData(
                                title = title,
                                listOfResolution = listOfResolution,
                                duration = 0,
                                thumbUrl = url,
                                extension = ".mp4"
                            )
                            handler.invoke(
                                data,
                                null
                            )
                        }
                    }
                } else if (type.contains("audio/",true)) {
                    when {
                        // Playlist and ADTS responses and .m4s files end the thread here without a
                        // call.
                        type.contains("audio/x-mpegurl",true) -> return@Thread
                        url.contains(".m4s",true) -> return@Thread
                        type.contains("audio/x-hx-aac-adts",true) -> return@Thread
                        else -> {
                            extension = ".mp3"
                            var newTitle = webViewTitle + "_" + System.currentTimeMillis()
                            if (contentDisposition != null && contentDisposition.contains("filename=")) {
                                // Example: attachment; filename="song.mp3" gives "song" once the
                                // part after the last dot and the quotes are removed.
                                newTitle = contentDisposition.substringAfterLast("filename=").substringBeforeLast(".").replace("\"","")

                            }
                            // title now holds the whole decoded URL, which becomes the download
                            // link. newTitle is the name shown to the user.
                            title = decodeUrl(url)
                            if (url.contains(".mp3")) {
                                newTitle = title?.substringAfterLast("/")?.substringBefore("?")?.substringBeforeLast(".") ?: webViewTitle + "_" + System.currentTimeMillis()

                            }
                            val data = DownloadVideoData(
                                title = newTitle.replace(".mp3",""),
                                listOfResolution = listOf(VideoResolution(videoUrl = title, width = null, height = null, thumb = null)),
                                duration = 0,
                                thumbUrl = null,
                                extension = extension
                            )
                            handler.invoke(data, null)
                        }
                    }
                } else if (type.contains("application/octet-stream")) {
                    // The decoded URL becomes the download link for the .mp3 case and the source
                    // of its title.
                    val title = decodeUrl(url)
                    when {
                        url.contains(".mp3") -> {
                            val filename = title?.substringAfterLast("/")?.substringBeforeLast(".") ?: webViewTitle +"_"+ System.currentTimeMillis()
                            val data = DownloadVideoData(
                                title = filename,
                                listOfResolution = listOf(VideoResolution(videoUrl = title, width = null, height = null, thumb = null)),
                                duration = 0,
                                thumbUrl = null,
                                extension = ".mp3"
                            )
                            handler.invoke(data, null)
                        }
                        url.contains("djpubg.com/") -> {
                            if (url.contains("download/id/")) {
                                val data = DownloadVideoData(
                                    title = webViewTitle,
                                    listOfResolution = listOf(VideoResolution(videoUrl = decodeUrl(url), width = null, height = null, thumb = null)),
                                    duration = 0,
                                    thumbUrl = null,
                                    extension = ".mp3"
                                )
                                handler.invoke(data, null)
                            }
                        }
                        url.contains(".apk") -> {
                            if (url.contains(".apk")) {
                                val title = webViewTitle + "_" +System.currentTimeMillis()
                                val data = DownloadVideoData(
                                    title = title,
                                    listOfResolution = listOf(VideoResolution(videoUrl = url, width = null, height = null, thumb = null)),
                                    duration = 0,
                                    thumbUrl = null,
                                    extension = ".apk"
                                )
                                handler.invoke(data, null)
                            }
                        }
                    }

                } else if (type.contains("text/html")) {
                    // Only three HTML cases are recognised. Every other HTML response produces no
                    // call.
                    when {
                        url.contains("geet-mp3.com") && url.contains("download/id") -> {
                            val data = DownloadVideoData(
                                title = webViewTitle,
                                listOfResolution = listOf(VideoResolution(videoUrl = decodeUrl(url), width = null, height = null, thumb = null)),
                                duration = 0,
                                thumbUrl = null,
                                extension = ".mp3"
                            )
                            handler.invoke(data, null)
                        }
                        // endsWith means a URL with a query string after .zip does not match. For
                        // example, .../pack%20one.zip gives the title "pack one".
                        url.endsWith(".zip") -> {
                            val videoLink = decodeUrl(url)
                            val title = videoLink?.substringAfterLast("/")?.substringBeforeLast(".")
                            val data = DownloadVideoData(
                                title = title,
                                listOfResolution = listOf(VideoResolution(videoUrl = videoLink, width = null, height = null, thumb = null)),
                                duration = 0,
                                thumbUrl = null,
                                extension = ".zip"
                            )

                            handler.invoke(data, null)
                        }
                        url.contains("wapking.online") -> {
                            if (url.contains("download/type")) {
                                val data = DownloadVideoData(
                                    title = webViewTitle,
                                    listOfResolution = listOf(VideoResolution(videoUrl = decodeUrl(url), width = null, height = null, thumb = null)),
                                    duration = 0,
                                    thumbUrl = null,
                                    extension = ".mp3"
                                )
                                handler.invoke(data, null)
                            }
                        }
                    }

                } else if (type.contains("application/zip")) {
                    title = null
                    if (contentDisposition != null) {
                        if (".zip" in contentDisposition) {
                            // Example: attachment; filename="bundle.zip" gives "bundle". Without a
                            // header naming a .zip, the title falls back to the page title below.
                            title = contentDisposition.substringAfterLast("filename=").substringBeforeLast(".").replace("\"","")
                        }
                    }
                    val data = DownloadVideoData(
                        title = if (title.isNullOrEmpty()) webViewTitle +"_"+ System.currentTimeMillis() else title,
                        duration = 0,
                        thumbUrl = null,
                        extension = ".zip",
                        listOfResolution = listOf(VideoResolution(videoUrl = url, width = null, height = null, thumb = null))
                    )
                    handler.invoke(data, null)
                } else if (type.contains("application/x-unknown")) {
                    val videoLink = decodeUrl(url)
                    // Falls back to the raw URL when decoding fails, so the .mp3 test still has
                    // text to check.
                    val title = videoLink ?: url
                    when {
                        ".mp3" in title -> {
                            val data = DownloadVideoData(
                                title = title.substringAfterLast("/").substringBefore("?").substringBefore("."),
                                listOfResolution = listOf(VideoResolution(videoUrl = decodeUrl(url), width = null, height = null, thumb = null)),
                                duration = 0,
                                thumbUrl = null,
                                extension = ".mp3"
                            )
                            handler.invoke(data, null)
                        }

                    }
                }
            } catch (e: Exception) {

            } finally {
                // Only the headers are read; the connection is let go either way.
                (conection as? HttpURLConnection)?.disconnect()
            }
        }.start()
    }
    /**
     * Hands a playlist URL to a downloader chosen by host and passes the handler on unchanged. The
     * first when covers ordinary playlists. Only URLs containing "master", in any case, reach the
     * second when. The two blocks are independent rather than else branches of one choice.
     */
    private fun fetchRecordFromM3U8File(url: String, webViewTitle: String, handler: (DownloadVideoData?, M3U8VideoDetails?) -> Unit) {
        when {
            url.contains("cdn.mcstatic.com/videos/",true) -> MetacafeDownloader().startParse(url,webViewTitle,handler)
            url.contains("bl.rutube.ru/route/",true) -> RuTubeDownloader().startParse(url, webViewTitle,handler)
            url.contains("afreecatv.com",true) -> AfricaTvDownloader().startParse(url, webViewTitle,handler)
            url.contains("tx-video.acfun.cn",true) -> AcFunDownloader().startParse(url, webViewTitle,handler)
            url.contains("video.mixer.com/",true) -> MixerDownloader().startParse(url,webViewTitle,handler)
            url.contains("volume-assets.voxmedia.com",true) -> VoxHelper().startParse(url,webViewTitle,handler)
            url.contains("indiatoday-amd.akamaized.net/indiatoday/",true) -> {
                // Both the exact https prefix and a 1024.m3u8 name are required. Other playlists
                // from this host are skipped.
                if (url.startsWith("https://indiatoday-amd.akamaized.net/indiatoday/") && url.contains("1024.m3u8")) {
                    VoxHelper().startParse(url,webViewTitle,handler)
                }
            }
        }
        // Example: .../index.m3u8 on slike.s.llnwi.net stops here, while .../master.m3u8 on the
        // same host goes to SlikeDownloader.
        if (!url.contains("master",true)) return
        when {
            url.contains("slike.s.llnwi.net") -> SlikeDownloader().startParse(url,webViewTitle,handler)
            url.contains("manifest.prod.boltdns.net",true) -> BillBoardHelper().startParse(url,webViewTitle,handler)
            url.contains("cnbcmbr-vh.akamaihd.net",true) -> BillBoardHelper().startParse(url,webViewTitle,handler)
        }
        isMasterM3U8Get = false
    }
    /**
     * Decodes percent escapes as UTF-8 and also turns "+" into a space, since URLDecoder applies
     * form encoding rules. A malformed escape makes it throw, and null is returned so that callers
     * fall back to other titles or links.
     */
    private fun decodeUrl(url: String): String? {
        return try {
            URLDecoder.decode(url, "UTF-8")
        } catch (e: Exception) {
            null
        }
    }
}
