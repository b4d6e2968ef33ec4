/*
 * Exercises DownloadVideoParser against a MockWebServer whose paths carry site host names such as
 * vimeo.com, instagram.com or dailymotion.com, so the parser's site-specific handling meets
 * locally served bodies and headers. Every callback result is pushed into one blocking queue as a
 * pair. next() waits up to ten seconds for answers that arrive later, while a bare poll() checks
 * answers that must already be queued when the parser call returns. Tests that expect silence poll
 * with a short timeout and assert null.
 */
package com.syvelia.downloader.downloadinghelper

import com.syvelia.downloader.model.DownloadVideoData
import com.syvelia.downloader.model.M3U8VideoDetails
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaParserTest {
    private val server = MockWebServer()
    private val responses = HashMap<String, MockResponse>()
    /**
     * Page callbacks give only the first half of the pair, and link callbacks may fill either
     * half, so each test reads the side it expects.
     */
    private val found = LinkedBlockingQueue<Pair<DownloadVideoData?, M3U8VideoDetails?>>()
    private val parser = DownloadVideoParser()
    private val onPage: (DownloadVideoData?) -> Unit = { found.put(it to null) }
    private val onLink: (DownloadVideoData?, M3U8VideoDetails?) -> Unit = { d, m -> found.put(d to m) }

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            // Paths that no test registered answer 404, which the "missing" links rely on.
            override fun dispatch(request: RecordedRequest) = responses[request.path] ?: MockResponse().setResponseCode(404)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Registers a response with this Content-Type, body and optional Content-Disposition, and
     * returns its absolute URL on the server.
     */
    private fun serve(path: String, type: String, body: String = "", disposition: String? = null): String {
        responses[path] = MockResponse().setHeader("Content-Type", type).setBody(body)
            .apply { if (disposition != null) setHeader("Content-Disposition", disposition) }
        return link(path)
    }

    private fun link(path: String) = server.url(path).toString()
    /**
     * Waits up to ten seconds and fails with "no result" when the parser never answers.
     */
    private fun next() = found.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no result")
    /**
     * Throws when the data or its resolution list is null, so it is only used on answers expected
     * to hold links.
     */
    private fun links(data: DownloadVideoData?) = data!!.videoResolution!!.map { it.videoLink }

    @Test
    fun pageHelpersReadMetaTagsAndScriptsAndFallBack() {
        // The script link is written with escaped slashes, the way JSON in a script block often
        // appears, and the test expects it back unescaped.
        val scriptLink = link("/cdn/clip_360p.mp4?sig=1").replace("/", "\\/")
        val page = serve("/vimeo.com/76979871", "text/html", """<html><head><title>Other</title>
            <meta property="og:title" content="Sea &amp; Sky"><meta content="/thumb.jpg" property="og:image">
            </head><body><video poster="/p.jpg"><source src="clip_720p.mp4" type="video/mp4"></video>
            <script>var c = {"file":"$scriptLink"};</script></body></html>""")
        // Expects og:title over <title>, with its entity decoded. The relative "clip_720p.mp4"
        // resolves against "/vimeo.com/76979871" to "/vimeo.com/clip_720p.mp4". The source tag
        // comes before the script link.
        parser.parseVideoFromWebViewUrl(page, "Tab", onPage)
        val video = next().first!!
        assertEquals("Sea & Sky", video.videoTitle)
        assertEquals(listOf(link("/vimeo.com/clip_720p.mp4"), link("/cdn/clip_360p.mp4?sig=1")), links(video))
        assertEquals(listOf(720, 360), video.videoResolution!!.map { it.height })
        assertEquals(link("/thumb.jpg"), video.thumbUrl)
        assertEquals(".mp4", video.extension)

        // A post without a video gives its picture, in one answer
        val post = serve("/instagram.com/p/abc/", "text/html", """<meta property="og:image" content="/photo.jpg">""")
        parser.parseVideoFromWebViewUrl(post, "Tab", onPage)
        val image = next().first!!
        assertEquals(".jpg" to listOf(link("/photo.jpg")), image.extension to links(image))

        // A page without media and a link that answers 404 each give exactly one null answer, and
        // nothing else follows within 300 ms.
        parser.parseVideoFromWebViewUrl(serve("/cnet.com/videos/none", "text/html", "<p>no media</p>"), "Tab", onPage)
        assertNull(next().first)
        parser.parseVideoFromWebViewUrl(link("/cbsnews.com/missing"), "Tab", onPage)
        assertNull(next().first)
        assertNull(found.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun synchronousHelpersAnswerBeforeReturning() {
        val page = serve("/www.indiatoday.in/video/news", "text/html",
            """<title>Daily</title><audio src="/a/show.mp3"></audio>""")
        // poll() does not wait here, so the answer must already be in the queue when
        // parseVideoFromWebViewUrl returns.
        parser.parseVideoFromWebViewUrl(page, "Tab", onPage)
        val audio = found.poll()!!.first!!
        assertEquals(listOf("Daily", ".mp3"), listOf(audio.videoTitle, audio.extension))
        assertEquals(listOf(link("/a/show.mp3")), links(audio))

        // The missing page's null answer must likewise be queued before the call returns.
        parser.parseVideoFromWebViewUrl(link("/m.timesofindia.com/videoshow/9.cms"), "Tab", onPage)
        assertNull(found.poll()!!.first)
    }

    @Test
    fun playlistsGiveTheirVariantStreams() {
        // The master lists 720p before 360p, and the answer is expected lowest first. Each
        // variant's relative path is resolved against the master's folder.
        val master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=2400000,AVERAGE-BANDWIDTH=2000000,RESOLUTION=1280x720\n" +
            "hi/index.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlo/index.m3u8\n"
        val url = serve("/cdn.mcstatic.com/videos/1/master.m3u8", "application/vnd.apple.mpegurl", master)
        parser.parseVideoFromInsideUrl(url, "https://www.metacafe.com/watch/1/", "Clip", onLink)
        val (data, details) = next()
        assertNull(data)
        // The answer comes back as M3U8VideoDetails with the title that was passed in, not one
        // taken from the page.
        assertEquals("Clip", details!!.videoTitle)
        assertEquals(listOf(link("/cdn.mcstatic.com/videos/1/lo/index.m3u8"), link("/cdn.mcstatic.com/videos/1/hi/index.m3u8")),
            details.videoResolution.map { it.videoLink })
        assertEquals(listOf(360, 720), details.videoResolution.map { it.height })

        // A media playlist is its own single stream, named after its file
        val media = serve("/https://cdn.jwplayer.com/manifests/abc.m3u8", "application/vnd.apple.mpegurl",
            "#EXTM3U\n#EXTINF:4,\nseg0.ts\n#EXT-X-ENDLIST\n")
        parser.parseVideoFromInsideUrl(media, "https://www.thehindu.com/x", "Page", onLink)
        val single = next().second!!
        // The title is the playlist's file name without ".m3u8".
        assertEquals("abc", single.videoTitle)
        assertEquals(listOf(media), single.videoResolution.map { it.videoLink })

        // Dailymotion's manifest is read at once: one stream per height, lowest first
        val daily = serve("/www.dailymotion.com/cdn/manifest/video/x7.m3u8", "application/vnd.apple.mpegurl",
            master + "#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=640x360\nlo2/index.m3u8\n")
        parser.parseVideoFromInsideUrl(daily, "https://www.firstpost.com/v", "Page", onLink)
        val firstpost = found.poll()!!.first!!
        assertEquals(listOf(360, 720), firstpost.videoResolution!!.map { it.height })
        assertTrue(firstpost.videoTitle!!.startsWith("Firstpost_"))

        // Something that is not a playlist gives one empty answer
        parser.parseVideoFromInsideUrl(serve("/cdn.mcstatic.com/videos/2/x.m3u8", "text/plain", "<html>"), "p", "t", onLink)
        assertEquals(null to null, next())
    }

    @Test
    fun probeReadsContentTypes() {
        parser.parseVideoFromInsideUrl(serve("/v/clip.mp4", "video/mp4"), "https://site.test/", "Page", onLink)
        val video = next().first!!
        // A probed video/mp4 link is expected to report a height of 480, with a title that starts
        // with the page title and an underscore.
        assertEquals(480, video.videoResolution!![0].height)
        assertTrue(video.videoTitle!!.startsWith("Page_"))

        parser.parseVideoFromInsideUrl(serve("/a/my%20song.mp3", "audio/mpeg"), "https://site.test/", "Page", onLink)
        val audio = next().first!!
        // "my%20song.mp3" gives the title "my song", and the link in the answer has its %20 turned
        // back into a space.
        assertEquals(listOf("my song", ".mp3", link("/a/my song.mp3").replace("%20", " ")),
            listOf(audio.videoTitle, audio.extension, links(audio)[0]))

        // With no name in the path, the title and extension come from the Content-Disposition
        // filename; for example, "game.apk" gives "game" and ".apk".
        parser.parseVideoFromInsideUrl(serve("/d/1", "application/vnd.android.package-archive", "",
            "attachment; filename=\"game.apk\""), "https://site.test/", "Page", onLink)
        assertEquals("game" to ".apk", next().first!!.let { it.videoTitle to it.extension })

        parser.parseVideoFromInsideUrl(serve("/d/2", "application/zip", "", "attachment; filename=\"pack.zip\""),
            "https://site.test/", "Page", onLink)
        assertEquals("pack" to ".zip", next().first!!.let { it.videoTitle to it.extension })

        // For an octet-stream answer, the extension is taken from the ".apk" path instead.
        parser.parseVideoFromInsideUrl(serve("/d/tool.apk", "application/octet-stream"), "https://site.test/", "Page", onLink)
        assertEquals(".apk", next().first!!.extension)
    }

    @Test
    fun probeSkipsSegmentsPlaceholdersAndPlaylistAudio() {
        // Segment-like, placeholder and playlist-audio links each get a request but no answer.
        for (path in listOf("/s/seg1.ts", "/s/blank.mp4", "/s/part.m4s")) {
            parser.parseVideoFromInsideUrl(serve(path, "video/mp4"), "https://site.test/", "Page", onLink)
        }
        parser.parseVideoFromInsideUrl(serve("/s/radio", "audio/x-mpegurl"), "https://site.test/", "Page", onLink)
        // Waiting for all four requests shows the parser did fetch each link before silence is
        // asserted.
        while (server.requestCount < 4) Thread.sleep(20)
        assertNull(found.poll(500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun decodeFailureLeavesNoLinkAndNamesAfterThePage() {
        // The server encodes the stray "%" as "%25"; the replace puts back the invalid "%zz"
        // escape, so decoding the link fails.
        parser.parseVideoFromInsideUrl(serve("/d/%zz/game.apk", "application/vnd.android.package-archive")
            .replace("%25zz", "%zz"),
            "https://site.test/", "Page", onLink)
        val data = next().first!!
        assertNull(links(data)[0])
        assertTrue(data.videoTitle!!.startsWith("Page_"))
    }

    @Test
    fun siteRulesForInsideLinks() {
        // No server is involved here. The test expects the host's "scontent" to become "video",
        // the byte-range parameters to be dropped and a height of 720.
        parser.parseVideoFromInsideUrl("https://scontent.xx.fbcdn.net/v/t42/clip.mp4?oh=1&bytestart=0&byteend=999",
            "https://www.facebook.com/page/videos/1", "Page", onLink)
        val fb = next().first!!
        assertEquals(listOf("https://video.xx.fbcdn.net/v/t42/clip.mp4?oh=1"), links(fb))
        assertEquals(720, fb.videoResolution!![0].height)

        val post = "https://www.instagram.com/p/abc/"
        val cdn = "https://scontent.cdninstagram.com/v/"
        // Images on the site's front page and on "s150x150" thumbnail paths give no answer. The
        // full-size "c_n.jpg" on a post is held back as well.
        parser.parseVideoFromInsideUrl(cdn + "a_n.jpg", "https://www.instagram.com/", "Page", onLink)
        parser.parseVideoFromInsideUrl(cdn + "s150x150/b_n.jpg", post, "Page", onLink)
        parser.parseVideoFromInsideUrl(cdn + "c_n.jpg", post, "Page", onLink)
        assertNull(found.poll())
        // The next link on the post brings the answer, and that answer carries the earlier
        // "c_n.jpg", not "d_n.jpg".
        parser.parseVideoFromInsideUrl(cdn + "d_n.jpg", post, "Page", onLink)
        assertEquals(listOf(cdn + "c_n.jpg"), links(found.poll()!!.first))
        parser.parseVideoFromInsideUrl(cdn + "e_n.mp4", post, "Page", onLink)
        assertEquals(".mp4" to 720, found.poll()!!.first!!.let { it.extension to it.videoResolution!![0].height })

        parser.parseVideoFromInsideUrl("https://va.media.tumblr.com/tumblr_x.mp4", "https://t.tumblr.com/", "Page", onLink)
        assertTrue(found.poll()!!.first!!.videoTitle!!.startsWith("Tumblr_"))

        // A picture under "/tb/" gives no answer, while a video there gives one titled "clip" with
        // its query string removed.
        parser.parseVideoFromInsideUrl("https://cdn.site.test/tb/a/pic.jpg", "https://site.test/", "Page", onLink)
        assertNull(found.poll())
        parser.parseVideoFromInsideUrl("https://cdn.site.test/tb/a/clip.mp4?sig=1", "https://site.test/", "Page", onLink)
        val tb = found.poll()!!.first!!
        assertEquals("clip" to listOf("https://cdn.site.test/tb/a/clip.mp4"), tb.videoTitle to links(tb))
    }
}
