/*
 * Robolectric tests of the settings tab. Each test seeds or reads the stored settings row, opens
 * MainActivity on the settings tab and acts on a row, a switch or a dialog. It then checks the
 * stored row and how the browser tab or a new download follows the change. The helpers launchMain,
 * store, settings, settingsShown and idle come from ShellTest.kt. settingsShown must pass before a
 * click, and idle must run after a click that opens a dialog before the dialog is looked up.
 */
package com.syvelia.downloader.shell

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.syvelia.downloader.DownloadPathChooserActivity
import com.syvelia.downloader.MainActivity
import com.syvelia.downloader.R
import com.syvelia.downloader.data.History
import com.syvelia.downloader.data.Tabs
import com.syvelia.downloader.data.await
import com.syvelia.downloader.data.resetDataSingletons
import com.syvelia.downloader.data.waitFor
import com.syvelia.downloader.downloadinghelper.PumpHelper
import com.syvelia.downloader.model.DownloadVideoData
import com.syvelia.downloader.model.VideoResolution
import com.syvelia.downloader.workers.GlobalVariables
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The rule gives each test its own folder and deletes it afterwards; the folder-chooser test
     * lists its contents.
     */
    @get:Rule val folder = TemporaryFolder()

    @Before fun freshDatabase() = resetDataSingletons()

    /**
     * The extra holds the settings tab's menu id, so MainActivity starts on that tab instead of
     * home.
     */
    private fun openSettings() = launchMain(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        .putExtra("initial_main_fragment", R.id.navigation_setting))

    // Opens a settings row's dialog and picks one of its items
    private fun MainActivity.choose(row: Int, dialog: String, item: String) {
        // Clicking before the settings row is delivered could be undone by that delivery, as
        // explained at settingsShown.
        settingsShown()
        findViewById<View>(row).performClick()
        // Idling lets the dialog fragment be added, so it can be found by its tag.
        idle()
        val list = ((supportFragmentManager.findFragmentByTag(dialog) as DialogFragment).dialog as AlertDialog).listView
        // first() fails the test if no item's text equals the wanted one.
        val index = (0 until list.count).first { list.adapter.getItem(it).toString() == item }
        // performItemClick with a null view still calls the list's item-click listener for that
        // position.
        list.performItemClick(null, index, index.toLong())
        idle()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheStoredSettings() {
        store { downloadLocation = "/sdcard/Movies/"; searchEngine = "Bing"; selectedLanguage = "French"; isBlockAds = true }
        val main = openSettings()
        val labels = listOf(R.id.lblDownloadLocation, R.id.lblHomePage, R.id.lblSearchEngine, R.id.lblLanguage, R.id.lblVersion)
        // The five labels are compared as one list, so the wait ends only when all of them match
        // together.
        waitFor { labels.map { main.text(it) } == listOf("/sdcard/Movies/", "Default", "Bing", "French", "v4.2") }
        assertTrue(main.findViewById<Switch>(R.id.switchBlockAds).isChecked)
    }

    @Test
    fun switchAndSearchEngineAreStoredAndTheNextSearchUsesTheEngine() {
        val main = openSettings()
        main.settingsShown()
        main.findViewById<Switch>(R.id.switchDownloadWifi).performClick()
        // Waits for the stored row to carry the switch change before the next click.
        main.settingsShown { it.downloadOverWifi == true }
        main.choose(R.id.linearSearchEngine, "SearchEngineDialog", "Yahoo")
        val home = main.home()
        // Both the home fragment's copy of the settings and the label must show the new engine
        // before searching.
        waitFor { home.setting?.searchEngine == "Yahoo" && main.text(R.id.lblSearchEngine) == "Yahoo" }
        assertTrue(settings().await().downloadOverWifi!!)
        // Plain words plus the search action must build the chosen engine's search URL, with the
        // space percent-encoded as %20.
        home.requireView().findViewById<EditText>(R.id.txtSiteUrl).apply { setText("red cats") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("https://search.yahoo.com/search?p=red%20cats", shadowOf(home.webView).lastLoadedUrl)
    }

    @Test
    fun blankPageAndLastOpenHomePagesOpenAsHomeDoes() {
        // The settings row must exist before the other tables are changed.
        settings().await()
        runBlocking(Dispatchers.IO) {
            // Exactly one tab is left, so Last Open has a single known page to reopen.
            db().tabsDao().deleteAllTab()
            db().tabsDao().insert(Tabs(null, null, "Page", "https://example.test/page"))
        }
        openSettings().choose(R.id.linearHomepage, "HomePageDialog", "Blank Page")
        settings().await { it.homePage == "Blank Page" }
        // A new MainActivity is launched so the home page choice is read at start.
        var home = launchMain().home()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.about_blank),
            home.requireView().findViewById<EditText>(R.id.txtSiteUrl).text.toString())
        // With Blank Page, the address field shows the app's about_blank string and the container
        // holds exactly one child.
        assertEquals(1, home.requireView().findViewById<LinearLayout>(R.id.linearWebViewContainer).childCount)

        launchMain().choose(R.id.linearHomepage, "HomePageDialog", "Last Open")
        settings().await { it.homePage == "Last Open" }
        home = launchMain().home()
        waitFor { shadowOf(home.webView).lastLoadedUrl == "https://example.test/page" }
    }

    @Test
    fun clearHistoryEmptiesIt() {
        // The same history object is awaited after the insert and again after the clear.
        val history = db().historyDao().getHistory()
        runBlocking(Dispatchers.IO) { db().historyDao().insert(History(null, null, "Page", "https://example.test/", null)) }
        history.await { it.size == 1 }
        val main = openSettings()
        main.settingsShown()
        main.findViewById<View>(R.id.lblClearHistory).performClick()
        history.await { it.isEmpty() }
        // The clear must also show a confirmation toast.
        waitFor { ShadowToast.getTextOfLatestToast() == "Browser history cleared." }
    }

    @Test
    fun chosenFolderIsStoredAndTheNextDownloadGoesThere() {
        val movies = folder.newFolder("Movies")
        // The stored location is the temporary root with a trailing slash. The chooser, reached
        // from the settings click, must list a parent entry and then Movies.
        store { downloadLocation = folder.root.path + "/" }
        val main = openSettings()
        main.settingsShown()
        main.findViewById<View>(R.id.relDownloadLocation).performClick()
        // The Intent the settings screen started is replayed into a new chooser activity, because
        // Robolectric records the start but does not run it.
        val chooser = Robolectric.buildActivity(DownloadPathChooserActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idle()
        val list = chooser.findViewById<ListView>(R.id.listFolders)
        assertEquals(listOf("..", "Movies"), (0 until list.count).map { list.adapter.getItem(it).toString() })
        // Position 1 is Movies; selecting it must store its path with a trailing slash.
        list.performItemClick(null, 1, 1)
        chooser.findViewById<View>(R.id.btnSelectFolder).performClick()
        settings().await { it.downloadLocation == movies.path + "/" }
        assertTrue(chooser.isFinishing)

        // PumpHelper's static instance is set to null by reflection, so the getInstance call below
        // starts without a helper from earlier.
        PumpHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(2048) { it.toByte() })))
            val clip = DownloadVideoData("Clip", listOf(VideoResolution(server.url("/clip.mp4").toString(), 640, 360, null)), 0, null, ".mp4")
            GlobalVariables.settingsUpdated = false // as DownloadOptionDialog does before a download
            PumpHelper.getInstance(main).newDownload(clip, "https://example.test/")
            // The file name is not checked, only that some file in Movies reached the full length.
            waitFor { movies.listFiles()!!.any { it.length() == 2048L } }
        }
    }
}
