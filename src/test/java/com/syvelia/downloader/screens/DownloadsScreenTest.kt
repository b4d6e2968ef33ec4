/*
 * Robolectric tests of the Downloads tab and the screens around it. Each test writes files into a
 * temporary folder, adds a matching row to the downloads table, points the stored download
 * location at that folder, then builds MainActivity, SplashActivity or DownloadingActivity. The
 * checks cover what the lists show, what ends up in the table and what is left on disk.
 * downloaded() seeds rows before any activity is built, and main() must run before page() or
 * showDownloads() are called on its result. setUp puts the shared state and the storage
 * permissions in place before every test, and tearDown deletes the folder.
 */
package com.syvelia.downloader.screens

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.huxq17.download.Pump
import com.huxq17.download.core.DownloadInfo
import com.syvelia.downloader.DownloadingActivity
import com.syvelia.downloader.MainActivity
import com.syvelia.downloader.PhotoActivity
import com.syvelia.downloader.R
import com.syvelia.downloader.SplashActivity
import com.syvelia.downloader.data.AppDatabase
import com.syvelia.downloader.data.Downloads
import com.syvelia.downloader.data.Setting
import com.syvelia.downloader.data.resetDataSingletons
import com.syvelia.downloader.data.waitFor
import com.syvelia.downloader.downloadinghelper.PumpHelper
import com.syvelia.downloader.fragments.DownloadFragment
import com.syvelia.downloader.fragments.HomeFragment
import com.syvelia.downloader.fragments.OthersFragment
import com.syvelia.downloader.fragments.PhotosFragment
import com.syvelia.downloader.fragments.VideoFragment
import com.syvelia.downloader.model.DownloadVideoData
import com.syvelia.downloader.model.VideoResolution
import com.syvelia.downloader.workers.GlobalVariables
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadsScreenTest {
    /**
     * This is a getter rather than a stored value, so each access returns the application
     * Robolectric created for the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test-class instance per test, so every test gets its own temporary folder,
     * and tearDown removes it.
     */
    private val folder: File = Files.createTempDirectory("screens").toFile()

    @Before
    fun setUp() {
        resetDataSingletons()
        // The settings-updated flag lives on GlobalVariables, outside any one test, so it is reset
        // to false each time rather than carried over.
        GlobalVariables.settingsUpdated = false
        // The grant goes into the application's Robolectric shadow, so storage permission checks
        // made by the activities under test pass.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() {
        folder.deleteRecursively()
    }

    /**
     * Returns the downloadLocation of every row in the order the cursor gives them. List(c.count)
     * moves the cursor once per element, so an empty table gives an empty list. use closes the
     * cursor afterwards.
     */
    private fun rows() = runBlocking(Dispatchers.IO) {
        AppDatabase.getInstance(app).query("SELECT downloadLocation FROM downloads", null).use { c ->
            List(c.count) { c.moveToNext(); c.getString(0) }
        }
    }

    // a downloaded file with its Downloads row, as PumpHelper records it
    private fun downloaded(name: String): File {
        // The file's text is its own name, so content later read back through a URI can be
        // compared with it.
        val file = File(folder, name).apply { writeText(name) }
        runBlocking(Dispatchers.IO) {
            // The file path passed here is what rows() reads back. The tests expect the list title
            // for clip.mp4 to be clip, which matches the nameWithoutExtension given here.
            AppDatabase.getInstance(app).downloadsDao().insertDownload(Downloads(null, "https://site.test/$name", file.path, file.nameWithoutExtension, null))
        }
        return file
    }

    // MainActivity once InitialWorker has written the settings row it reads, downloading into the folder
    private fun main(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        val settings = AppDatabase.getInstance(app).settingDao()
        lateinit var setting: Setting
        // Polls until getSetting returns a row. The cast to Setting? lets a missing row read as
        // null, and the lateinit var is filled only once a row is found.
        waitFor { runBlocking(Dispatchers.IO) { settings.getSetting() as Setting? }?.also { setting = it } != null }
        // The location is changed and written back before the activity is built, so downloads made
        // afterwards land in the temporary folder.
        setting.downloadLocation = folder.path
        runBlocking(Dispatchers.IO) { settings.update(setting) }
        // setup() runs the activity through create, start, resume and visible, so its views exist
        // when this returns.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    // the list of one page of the Downloads tab, once the pager has made it
    private fun MainActivity.page(type: Class<out Fragment>): RecyclerView {
        // single() fails the test if the Downloads tab fragment is missing or present more than
        // once.
        val downloads = supportFragmentManager.fragments.filterIsInstance<DownloadFragment>().single()
        // Until the pager has built the requested page, this returns a new empty RecyclerView.
        // Callers polling childCount therefore see 0 instead of a null.
        return downloads.childFragmentManager.fragments.singleOrNull { type.isInstance(it) }
            ?.view?.findViewById(R.id.recyclerDownloaded) ?: RecyclerView(this)
    }

    /**
     * Only rows currently attached as children are read, in child order.
     */
    private fun RecyclerView.titles() = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.lblTitle).text.toString() }

    /**
     * indexOf gives -1 when no title matches, and getChildAt(-1) returns null, so a missing row
     * fails at the call made on the result.
     */
    private fun RecyclerView.row(title: String) = getChildAt(titles().indexOf(title))

    private fun MainActivity.showDownloads() {
        findViewById<View>(R.id.navigation_download).performClick()
        // Waits until page 0, the video list, shows a row, so tests can use it right away.
        waitFor { page(VideoFragment::class.java).childCount > 0 }
    }

    @Test
    fun rowsLandOnTheirPagesAndTheNotificationOpensPhotos() {
        downloaded("clip.mp4")
        val photo = downloaded("cat.jpg")
        downloaded("archive.zip")
        // Posts the completion notification for the photo at 100 percent progress. Its content
        // intent is then used to launch MainActivity, as tapping the notification would.
        PumpHelper.getInstance(app).showNotification(DownloadInfo("1", "https://site.test/cat.jpg", photo.path, null).apply { progress = 100 })
        // last() picks the newest notification posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()

        // savedIntent is the Intent wrapped inside the notification's PendingIntent.
        val main = main(shadowOf(notification.contentIntent).savedIntent)

        // The photos and others pages are built by the pager on its own schedule, so both are
        // awaited before their titles are read.
        waitFor { main.page(OthersFragment::class.java).childCount > 0 && main.page(PhotosFragment::class.java).childCount > 0 }
        // Page 1 is the photos page, so a photo notification must open the Downloads tab on it
        // rather than on page 0.
        assertEquals(1, main.findViewById<ViewPager>(R.id.viewPagerDownloads).currentItem)
        assertEquals(listOf("clip"), main.page(VideoFragment::class.java).titles())
        assertEquals(listOf("cat"), main.page(PhotosFragment::class.java).titles())
        assertEquals(listOf("archive"), main.page(OthersFragment::class.java).titles())
    }

    @Test
    fun tappingARowOpensTheFileOrItsSourcePage() {
        val clip = downloaded("clip.mp4")
        val photo = downloaded("cat.jpg")
        val main = main()
        main.showDownloads()

        // Tapping the video row must start a chooser whose wrapped EXTRA_INTENT views the file
        // through a content URI. Reading that URI back must return the text downloaded() wrote.
        main.page(VideoFragment::class.java).row("clip").performClick()
        val chooser = shadowOf(main).nextStartedActivity
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("video/*", view.type)
        assertEquals("content", view.data!!.scheme)
        assertEquals(clip.readText(), app.contentResolver.openInputStream(view.data!!)!!.reader().readText())

        // Moving to page 1 makes the pager build the photos page; its rows only exist after that.
        main.findViewById<ViewPager>(R.id.viewPagerDownloads).currentItem = 1
        waitFor { main.page(PhotosFragment::class.java).childCount > 0 }
        main.page(PhotosFragment::class.java).row("cat").performClick()
        val viewer = shadowOf(main).nextStartedActivity
        assertEquals(PhotoActivity::class.java.name, viewer.component!!.className)
        // The path travels in the image_to_show extra, the same extra PhotoScreenTest uses to open
        // a photo by path.
        assertEquals(photo.path, viewer.getStringExtra("image_to_show"))

        // The source label must load the row's page URL in the home tab and select it. Reading
        // webView can throw before it exists, so runCatching treats a throw as not loaded yet.
        main.page(PhotosFragment::class.java).row("cat").findViewById<View>(R.id.lblSource).performClick()
        val home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        waitFor { runCatching { home.webView.url }.getOrNull() == "https://site.test/cat.jpg" }
        // navView is read from the MainActivity class itself, not from the main instance.
        assertEquals(R.id.navigation_home, MainActivity.navView.selectedItemId)
        assertFalse(home.isHidden)
    }

    @Test
    fun deletingRemovesTheRowAndTheFile() {
        val clip = downloaded("clip.mp4")
        val other = downloaded("other.mp4")
        val main = main()
        main.showDownloads()

        // The delete label on the clip row must remove both its table row and its file, leaving
        // other.mp4 untouched.
        main.page(VideoFragment::class.java).row("clip").findViewById<View>(R.id.lblDelete).performClick()

        // The table is polled until only other's path is left.
        waitFor { rows() == listOf(other.path) }
        assertFalse(clip.exists())
        assertTrue(other.exists())
        // The visible list must drop the clip title as well, and it is polled separately from the
        // table.
        waitFor { main.page(VideoFragment::class.java).titles() == listOf("other") }
    }

    @Test
    fun aRowWhoseFileIsGoneIsRemovedAtSplash() {
        val kept = downloaded("kept.mp4")
        // The second row keeps its path, but its file no longer exists on disk.
        downloaded("gone.mp4").delete()

        // Only SplashActivity is started; the row without a file must be removed without any
        // MainActivity being built.
        Robolectric.buildActivity(SplashActivity::class.java).setup()

        waitFor { rows() == listOf(kept.path) }
    }

    @Test
    fun aRunningTaskShowsItsProgressAndLeavesTheListWhenDone() {
        val server = MockWebServer()
        // Sends 200,000 zero bytes at 10,000 bytes per 100 ms: 20 chunks, about two seconds. The
        // task is therefore still running when the downloading screen opens.
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(200_000))).throttleBody(10_000, 100, TimeUnit.MILLISECONDS))
        server.start()
        // main() is called only to store the folder as the download location; the activity it
        // returns is not used.
        main()
        // The title Big clip must become the file name Bigclip.mp4 in the checks below: the space
        // is dropped and the .mp4 extension added.
        PumpHelper.getInstance(app).newDownload(DownloadVideoData("Big clip", listOf(VideoResolution(server.url("/big.mp4").toString(), null, null, null)),
            0, null, ".mp4"), "https://site.test/page")
        // Waits until Pump lists the task with some progress, so the screen opened next has a
        // running task to show.
        waitFor { Pump.getDownloadingList().any { it.filePath.endsWith("Bigclip.mp4") && it.progress > 0 } }

        val screen = Robolectric.buildActivity(DownloadingActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerDownloadingTasks)
        // Returns the one row whose task name is the file name, or null once the task has left the
        // list.
        fun row() = (0 until list.childCount).map { list.getChildAt(it) }
            .singleOrNull { it.findViewById<TextView>(R.id.lblTaskName).text == "Bigclip.mp4" }
        waitFor { row() != null }
        val first = row()!!.findViewById<ProgressBar>(R.id.progressTask).progress
        // The progress must be strictly between 0 and 100. The value itself is the failure
        // message.
        assertTrue("$first", first in 1..99)
        assertEquals("Downloading", row()!!.findViewById<TextView>(R.id.lblTaskStatus).text)
        // A later, larger value shows the bar keeps updating while the screen is open.
        waitFor { (row()?.findViewById<ProgressBar>(R.id.progressTask)?.progress ?: 0) > first }

        waitFor { row() == null }
        // Once the row is gone, the file in the settings folder must hold all 200,000 bytes.
        assertEquals(200_000L, File(folder, "Bigclip.mp4").length())
        server.shutdown()
    }
}
