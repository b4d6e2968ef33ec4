/*
 * Drives the download flow end to end under Robolectric. A local MockWebServer serves the byte
 * arrays in files, and MainActivity starts on a settings row that points at a temporary folder.
 * Downloads are then started through the home screen's download button and option dialog, or
 * directly through PumpHelper. Results are read back from the Downloads table through LiveData and
 * from the saved files. Room, Pump and the HLS path answer off the main thread, so every check is
 * polled through waitFor, which keeps idling the main looper between tries.
 */
package com.syvelia.downloader.download

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.work.impl.WorkManagerImpl
import com.huxq17.download.Pump
import com.syvelia.downloader.MainActivity
import com.syvelia.downloader.R
import com.syvelia.downloader.data.AppDatabase
import com.syvelia.downloader.data.Downloads
import com.syvelia.downloader.data.Setting
import com.syvelia.downloader.data.resetDataSingletons
import com.syvelia.downloader.dialogs.DownloadOptionDialog
import com.syvelia.downloader.downloadinghelper.PumpHelper
import com.syvelia.downloader.fragments.HomeFragment
import com.syvelia.downloader.model.DownloadVideoData
import com.syvelia.downloader.model.M3U8VideoDetails
import com.syvelia.downloader.model.VideoResolution
import com.syvelia.downloader.shell.settingsShown
import com.syvelia.downloader.shell.store
import com.syvelia.downloader.workers.GlobalVariables
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/**
 * Each test instance gets its own server on a free loopback port and its own temporary folder, and
 * tearDown disposes of both.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Maps request paths, exactly as the client sends them, to response bodies. Percent-encoding
     * and query strings are part of the key, and any path not in the map answers 404.
     */
    private val files = mutableMapOf<String, ByteArray>()
    private val server = MockWebServer()
    /**
     * Created when the test instance is built, so each test method starts with an empty folder,
     * which aMissingFileReportsFailureAndDropsTheTask counts on.
     */
    private val folder: File = Files.createTempDirectory("downloads").toFile()
    /**
     * Set only by launchMain, so every test that touches main must call launchMain first.
     */
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // Shared data singletons, the WorkManager delegate and the settingsUpdated flag are reset
        // before anything else runs in the test.
        resetDataSingletons()
        WorkManagerImpl.setDelegate(null)
        GlobalVariables.settingsUpdated = false
        server.dispatcher = object : Dispatcher() {
            // A lookup by exact path: "/high.mp4" answers with its 300,000 bytes, while
            // "/gone.mp4" or "/page", which no test registers, answer 404.
            override fun dispatch(request: RecordedRequest) = files[request.path]
                ?.let { MockResponse().setBody(Buffer().write(it)) } ?: MockResponse().setResponseCode(404)
        }
        // Port 0 lets the system pick a free port, so url() is only valid after this line has run.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // Storage access is granted by default, and
        // withoutStorageAccessTheDownloadWaitsForTheAnswer takes it away again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() {
        server.shutdown()
        folder.deleteRecursively()
    }

    // Room, Pump and the HLS helper answer on their own threads: run the main looper until the check holds
    private fun waitFor(check: () -> Boolean) {
        // Allows 400 tries with a 25 ms sleep between them, so a check gets about ten seconds
        // before the test fails.
        repeat(400) {
            ShadowLooper.idleMainLooper()
            if (check()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    private fun url(path: String) = "http://127.0.0.1:${server.port}$path"

    // MainActivity on a settings row that downloads into the temporary folder
    private fun launchMain(wifiOnly: Boolean = false) {
        // The settings row appears asynchronously, so its read is retried until it is no longer
        // null. The DAO calls run on Dispatchers.IO instead of the test thread.
        val dao = AppDatabase.getInstance(app).settingDao()
        lateinit var setting: Setting
        waitFor { runBlocking(Dispatchers.IO) { dao.getSetting() as Setting? }?.also { setting = it } != null }
        // The download folder and the Wi-Fi preference are written before the activity is built,
        // so the row already holds them when MainActivity starts.
        setting.downloadLocation = folder.path
        setting.downloadOverWifi = wifiOnly
        runBlocking(Dispatchers.IO) { dao.update(setting) }
        // setup() carries the activity through create, start and resume, and the idle afterwards
        // flushes any posted work.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
    }

    // The home screen's browser on this page of the server
    private fun openPage(path: String): HomeFragment {
        val home = HomeFragment.homeFragment
        // The fragment's current tab is loaded asynchronously, so the address bar is used only
        // once that tab exists.
        waitFor { home.currentTab != null }
        home.requireView().findViewById<EditText>(R.id.txtSiteUrl).run {
            setText(url(path))
            // Firing the search action on the address bar stands in for the user pressing the
            // keyboard's search key.
            onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
        return home
    }

    // The home screen's download button with this item spotted on the page, then the dialog it opens
    private fun openDialog(video: DownloadVideoData? = null, stream: M3U8VideoDetails? = null): View {
        val home = openPage("/page")
        // The spotted media is set directly on the fragment rather than parsed from the page;
        // "/page" is never served and only serves as the page address.
        home.vimeoVideo = video
        home.m3U8VideoDetails = stream
        main.findViewById<View>(R.id.fabDownload).performClick()
        ShadowLooper.idleMainLooper()
        // The cast fails if the button opened any dialog other than the option dialog, which gives
        // an early failure when no media was seen.
        return (main.supportFragmentManager.findFragmentByTag("DownloadOptionDialog") as DownloadOptionDialog).requireView()
    }

    /**
     * Picks a grid entry and checks that its freshly built view shows it activated. A null title
     * keeps the prefilled one, while "" empties the field. The dialog's download button is then
     * pressed.
     */
    private fun chooseAndDownload(dialog: View, position: Int, title: String? = null) {
        val grid = dialog.findViewById<GridView>(R.id.gridDownloadOption)
        grid.performItemClick(null, position, position.toLong())
        assertTrue(grid.adapter.getView(position, null, grid).isActivated)
        title?.let { dialog.findViewById<EditText>(R.id.txtVideoTitle).setText(it) }
        dialog.findViewById<View>(R.id.btnDownload).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun downloaded(count: Int = 1): List<Downloads> {
        val rows = AppDatabase.getInstance(app).downloadsDao().getDownloads()
        // Room's LiveData only runs its query while it has an active observer, so an empty
        // observer is attached before polling value.
        rows.observeForever {}
        // Waits for exactly count rows, so a surplus row also ends in a timeout rather than a
        // pass.
        waitFor { rows.value?.size == count }
        return rows.value!!
    }

    @Test
    fun chosenResolutionDownloadsUnderTheEditedTitleAndIsRecorded() {
        // The large body checks that a full 300,000-byte file arrives intact, not just a short
        // text.
        files["/low.mp4"] = "low".toByteArray()
        files["/high.mp4"] = ByteArray(300_000) { it.toByte() }
        launchMain()
        val dialog = openDialog(DownloadVideoData("Clip", listOf(VideoResolution(url("/low.mp4"), 640, 360, null),
            VideoResolution(url("/high.mp4"), 1280, 720, null)), 0, null, ".mp4"))
        // Entry 1 is the 1280x720 resolution, which the grid labels by its height as "720p".
        assertEquals("720p", dialog.findViewById<GridView>(R.id.gridDownloadOption).run { (adapter.getView(1, null, this) as TextView).text })

        chooseAndDownload(dialog, 1, "My clip!")

        val row = downloaded().single()
        // The edited title "My clip!" is saved as "Myclip.mp4": the space and "!" are dropped and
        // the data's ".mp4" is appended.
        assertEquals(File(folder, "Myclip.mp4").path, row.downloadLocation)
        assertEquals(url("/page"), row.downloadFrom)
        assertArrayEquals(files["/high.mp4"], File(row.downloadLocation!!).readBytes())
        // The downloaded-count badge and the single notification's layout both confirm that the
        // completion was reported.
        waitFor { main.findViewById<TextView>(R.id.lbl_downloaded_task)?.text == "1" }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(R.layout.layout_notification_downloaded, notifications.single().contentView.layoutId)
    }

    @Test
    fun anExistingNameGetsATimestampedName() {
        files["/photo"] = "new".toByteArray()
        launchMain()
        // A file named the way the new download would be named is put there first, so the download
        // has to choose another name.
        File(folder, "Photo.jpg").writeText("old")

        PumpHelper.getInstance(app).newDownload(DownloadVideoData("Photo", listOf(VideoResolution(url("/photo"), null, null, null)),
            0, url("/photo"), ".jpg"), url("/page"))

        val saved = File(downloaded().single().downloadLocation!!)
        // The expected name is the title, an underscore, eight digits, an underscore and six
        // digits, followed by the extension; the old file is left untouched.
        assertTrue(saved.name, saved.name.matches(Regex("Photo_\\d{8}_\\d{6}\\.jpg")))
        assertEquals("new", saved.readText())
        assertEquals("old", File(folder, "Photo.jpg").readText())
    }

    @Test
    fun imagesSavedAfterASettingsWriteDownload() {
        files["/a.jpg"] = "first".toByteArray()
        files["/b.jpg"] = "second".toByteArray()
        launchMain()
        // Incognito is turned on through the settings screen, so the image downloads that follow
        // run after a settings write.
        main.findViewById<View>(R.id.navigation_setting).performClick()
        main.settingsShown()
        main.findViewById<View>(R.id.switchIncognitoOn).performClick()
        main.settingsShown { it.incognitoOn == true }
        main.findViewById<View>(R.id.navigation_home).performClick()
        // Round 0 opens "/page0" and saves "/a.jpg" to reach one row; round 1 opens "/page1" and
        // saves "/b.jpg" to reach two rows.
        for ((count, image) in listOf("/a.jpg", "/b.jpg").withIndex()) {
            val home = openPage("/page$count")
            // The hit test is set to an image at this link before the long press, so the long
            // press opens the image dialog for that link.
            shadowOf(home.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url(image)))
            shadowOf(home.webView).onLongClickListener.onLongClick(home.webView)
            ShadowLooper.idleMainLooper()
            home.childFragmentManager.findFragmentByTag("ImageDownloadDialog")!!.requireView().findViewById<View>(R.id.lblSaveImage).performClick()
            downloaded(count + 1)
        }
        assertEquals(listOf("first", "second"), downloaded(2).map { File(it.downloadLocation!!).readText() })
    }

    @Test
    fun linksWithSpacesDownloadTheirFiles() {
        // The server only knows the percent-encoded paths, so a request that still held raw spaces
        // would get a 404 and no row would appear.
        files["/media/Night%20Song.mp3"] = "night".toByteArray()
        files["/media/Old%20Tapes/Side%20A.mp3"] = "side a".toByteArray()
        launchMain()
        // the links as DownloadVideoParser hands them on, decoded
        for ((count, link) in listOf("/media/Night Song.mp3", "/media/Old Tapes/Side A.mp3").withIndex()) {
            // The title is the last path part without its extension, for example "Side A" from
            // "/media/Old Tapes/Side A.mp3".
            PumpHelper.getInstance(app).newDownload(DownloadVideoData(link.substringAfterLast("/").substringBefore("."),
                listOf(VideoResolution(url(link), null, null, null)), 0, null, ".mp3"), url("/page"))
            downloaded(count + 1)
        }
        assertEquals(listOf("night", "side a"), downloaded(2).map { File(it.downloadLocation!!).readText() })
    }

    @Test
    fun wifiOnlyWithoutWifiShowsItsDialogAndDoesNotDownload() {
        files["/clip.m3u8"] = "#EXTM3U\n#EXTINF:4,\nclip.ts\n#EXT-X-ENDLIST\n".toByteArray()
        files["/clip.ts"] = "clip".toByteArray()
        launchMain(wifiOnly = true)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Empty capabilities carry no transport, so the active network does not count as Wi-Fi.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        val dialog = openDialog(stream = M3U8VideoDetails("Clip", null, listOf(VideoResolution(url("/clip.m3u8"), null, 360, null))))

        chooseAndDownload(dialog, 0)

        val option = main.supportFragmentManager.findFragmentByTag("DownloadOptionDialog")!!
        // the settings reach the dialog from Room's thread
        waitFor { option.childFragmentManager.findFragmentByTag("DownloadOverWifiDialog") != null }
        // The pause gives any wrongly started request time to reach the server before the request
        // count is checked.
        Thread.sleep(300)
        assertEquals(0, server.requestCount)
        assertFalse(File(folder, "Clip.mp4").exists())
        // two more taps, then Wi-Fi only is turned off: one download, of the playlist and its segment
        repeat(2) { dialog.findViewById<View>(R.id.btnDownload).performClick() }
        ShadowLooper.idleMainLooper()
        store { downloadOverWifi = false }
        assertEquals("clip", File(downloaded().single().downloadLocation!!).readText())
        Thread.sleep(300)
        assertEquals(2, server.requestCount)
    }

    @Test
    fun withoutStorageAccessTheDownloadWaitsForTheAnswer() {
        files["/clip.mp4"] = "clip".toByteArray()
        launchMain()
        val dialog = openDialog(DownloadVideoData("Clip", listOf(VideoResolution(url("/clip.mp4"), null, 360, null)), 0, null, ".mp4"))
        val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Access is taken away after the dialog is open, so it is the press on download that runs
        // into the missing permission.
        shadowOf(app).denyPermissions(*storage)

        chooseAndDownload(dialog, 0)
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertEquals(0, server.requestCount)

        // the answer reaches the dialog that asked
        val request = shadowOf(main).lastRequestedPermission
        shadowOf(app).grantPermissions(*storage)
        // The answer is sent to MainActivity with one grant for each of the two storage
        // permissions requested, and the pending download then proceeds.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        assertEquals("clip", File(downloaded().single().downloadLocation!!).readText())
    }

    @Test
    fun downloadsStartedTogetherKeepTheirOwnLinksAndIds() {
        for (name in listOf("one", "two", "three")) files["/$name"] = name.toByteArray()
        launchMain()
        // Tasks left in Pump's list are removed first, so the id checks below only see this test's
        // tasks.
        Pump.getDownloadingList().forEach { Pump.deleteById(it.id) }
        fun start(name: String) = PumpHelper.getInstance(app).newDownload(DownloadVideoData(name,
            listOf(VideoResolution(url("/$name"), null, null, null)), 0, null, ".mp3"), url("/page"))

        start("one")
        start("two")
        // Each saved file is keyed by its name without extension, so mixing up links between the
        // two tasks shows up as mismatched contents.
        assertEquals(mapOf("one" to "one", "two" to "two"), downloaded(2).associate { File(it.downloadLocation!!).run { nameWithoutExtension to readText() } })

        // a task that leaves the list frees no id that another still holds
        Pump.deleteById(Pump.getDownloadingList().first { it.url == url("/one") }.id)
        start("three")
        downloaded(3)
        // After "one" is deleted, "two" and "three" remain. Two distinct ids means "three" did not
        // take an id that "two" still holds.
        assertEquals(2, Pump.getDownloadingList().map { it.id }.distinct().size)
    }

    @Test
    fun thePrivateFolderTakesDownloadsWithoutAPublicLocation() {
        files["/secret"] = "secret".toByteArray()
        launchMain()
        // With no public location and the private folder on, the download goes under the
        // ".private" path instead.
        store { isPrivateFolder = true; privateDownloadLocation = File(folder, ".private").path; downloadLocation = null }

        PumpHelper.getInstance(app).newDownload(DownloadVideoData("Secret", listOf(VideoResolution(url("/secret"), null, null, null)),
            0, null, ".jpg"), url("/page"))

        assertEquals(File(folder, ".private/Secret.jpg").path, downloaded().single().downloadLocation)
    }

    @Test
    fun hlsVariantSegmentsEndUpInOneFile() {
        // The high variant uses one relative segment, resolved against "/hls/", and one absolute
        // segment on "/seg/". Both must be fetched and joined in order.
        files["/hls/low.m3u8"] = "#EXTM3U\n#EXTINF:4,\nlow0.ts\n#EXT-X-ENDLIST\n".toByteArray()
        files["/hls/high.m3u8"] = "#EXTM3U\n#EXTINF:4,\nhigh0.ts\n#EXTINF:4,\n${url("/seg/high1.ts")}\n#EXT-X-ENDLIST\n".toByteArray()
        files["/hls/high0.ts"] = "first-".toByteArray()
        files["/seg/high1.ts"] = "second".toByteArray()
        launchMain()
        val dialog = openDialog(stream = M3U8VideoDetails("Live show", null, listOf(VideoResolution(url("/hls/low.m3u8"), null, 360, null),
            VideoResolution(url("/hls/high.m3u8"), null, 720, null))))

        // an emptied title falls back to the title the dialog was filled with
        chooseAndDownload(dialog, 1, "")

        val row = downloaded().single()
        // The prefilled "Live show" is used once the title is emptied, and its space is dropped,
        // giving "Liveshow.mp4".
        assertEquals(File(folder, "Liveshow.mp4").path, row.downloadLocation)
        assertEquals(url("/page"), row.downloadFrom)
        assertEquals("first-second", File(row.downloadLocation!!).readText())
    }

    @Test
    fun aMissingFileReportsFailureAndDropsTheTask() {
        launchMain()

        PumpHelper.getInstance(app).newDownload(DownloadVideoData("Gone", listOf(VideoResolution(url("/gone.mp4"), null, null, null)),
            0, null, ".mp4"), url("/page"))

        // "/gone.mp4" is not in files, so the server answers 404. The test expects this toast, no
        // task left in Pump and nothing written to the folder.
        waitFor { ShadowToast.showedToast("We could not find download file from server. Please try again later.") }
        assertTrue(Pump.getDownloadingList().none { it.url == url("/gone.mp4") })
        assertEquals(0, folder.list()!!.size)
    }
}
