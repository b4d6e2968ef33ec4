/*
 * UI tests for HomeFragment's browser inside MainActivity, each run on a fresh database. open()
 * resets the data singletons, waits for the settings row and the first tab, applies the caller's
 * changes, writes them back and then builds the activity. Robolectric's WebView loads nothing, so
 * the tests type into the address bar and call the chrome and view clients' callbacks by hand.
 * They then check the WebView's recorded URL, dialogs found by tag, and table rows counted with
 * raw SQL.
 */
package com.syvelia.downloader.fragments

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.syvelia.downloader.BookmarkActivity
import com.syvelia.downloader.HistoryActivity
import com.syvelia.downloader.MainActivity
import com.syvelia.downloader.R
import com.syvelia.downloader.data.AppDatabase
import com.syvelia.downloader.data.History
import com.syvelia.downloader.data.Setting
import com.syvelia.downloader.data.await
import com.syvelia.downloader.data.resetDataSingletons
import com.syvelia.downloader.data.waitFor
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class HomeBrowserTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = AppDatabase.getInstance(app)
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var home: HomeFragment

    /**
     * Runs a suspend block against the database on Dispatchers.IO and blocks the test until it
     * returns.
     */
    private fun <T> query(block: suspend AppDatabase.() -> T) = runBlocking(Dispatchers.IO) { db.block() }
    /**
     * Table and where are pasted into the SQL, and args are bound to its "?" marks. The default
     * "1" counts every row.
     */
    private fun rows(table: String, where: String = "1", vararg args: Any) =
        query { query("SELECT COUNT(*) FROM $table WHERE $where", args).use { it.moveToFirst(); it.getInt(0) } }
    private fun <T : View> find(id: Int): T = home.requireView().findViewById(id)
    /**
     * Robolectric removes each started intent as it is read, so every call returns the next
     * activity started since the last read.
     */
    private fun started() = shadowOf(activity).nextStartedActivity
    private fun url() = home.webView.url
    private fun chrome() = shadowOf(home.webView).webChromeClient
    /**
     * Looks in the fragment's own manager unless the dialog belongs to the activity. It waits
     * until the dialog is added, then returns it.
     */
    private fun shown(tag: String, inActivity: Boolean = false): DialogFragment {
        val manager = if (inActivity) activity.supportFragmentManager else home.childFragmentManager
        waitFor { manager.findFragmentByTag(tag) != null }
        return manager.findFragmentByTag(tag) as DialogFragment
    }
    private fun click(dialog: DialogFragment, id: Int) = dialog.requireView().findViewById<View>(id).performClick()
    private fun tabTint() = find<ImageView>(R.id.imgShowTab).imageTintList?.defaultColor
    private fun color(id: Int) = ContextCompat.getColor(app, id)
    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
    /**
     * The share goes through a chooser, so the shared text sits in the intent wrapped under
     * EXTRA_INTENT.
     */
    private fun shared() = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)

    // MainActivity on the home page of a fresh database (InitialWorker's settings row and home tab), with these settings
    private fun open(change: Setting.() -> Unit = {}) {
        resetDataSingletons()
        // The settings row and the first tab are created asynchronously, so both are awaited
        // before the settings are changed and written back.
        val setting = db.settingDao().getSettings().await()
        db.tabsDao().getTabs().await { it.isNotEmpty() }
        setting.change()
        query { settingDao().update(setting) }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Tests reach the fragment through the "HomeFragment" tag and wait for its current tab
        // before using the browser.
        home = activity.supportFragmentManager.findFragmentByTag("HomeFragment") as HomeFragment
        waitFor { home.currentTab != null }
    }

    private fun type(text: String): String {
        find<EditText>(R.id.txtSiteUrl).setText(text)
        find<EditText>(R.id.txtSiteUrl).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Returns the URL the WebView was asked to load after the search action.
        return url()
    }

    private fun menu(id: Int) {
        find<View>(R.id.imgHomeMenu).performClick()
        // The menu opens as a popup window, and the item is clicked inside the latest one.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(id).performClick()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun addressBarAndShortcutsOpenPages() {
        open { searchEngine = "Bing" }
        // on a 320dp-wide screen each shortcut's label reads whole
        assertEquals(320, app.resources.configuration.screenWidthDp)
        for (id in listOf(R.id.linearGoogle, R.id.linearVimeo, R.id.linearDailymotion, R.id.linearFacebook, R.id.linearInstagram)) {
            val label = find<ViewGroup>(id).getChildAt(1) as TextView
            // Each label is child 1 of its shortcut and must fit its measured text within its
            // laid-out width.
            assertTrue("${label.text}", label.width > 0 && label.paint.measureText(label.text.toString()) <= label.width)
        }
        assertEquals("https://example.com", type("example.com"))
        assertEquals("https://www.bing.com/search?q=cat%20videos", type("cat videos"))
        // The home shortcuts area is hidden once a page is open, and Back brings it back in
        // youtubeNoLinkAndExitDialogs.
        assertEquals(View.GONE, find<View>(R.id.coordinatorTest).visibility)
        mapOf(R.id.linearGoogle to "https://www.google.com/", R.id.linearVimeo to "https://vimeo.com/",
            R.id.linearDailymotion to "https://www.dailymotion.com/", R.id.linearFacebook to "https://www.tumblr.com/",
            R.id.linearInstagram to "https://www.instagram.com/").forEach { (id, site) ->
            find<View>(id).performClick()
            assertEquals(site, url())
        }
    }

    @Test
    fun searchLinkKeepsSchemesAndFallsBackToGoogle() {
        open { searchEngine = "DuckDuckGo" }
        assertEquals("http://example.com/a", type("http://example.com/a"))
        assertEquals("https://duckduckgo.com/?q=a%26b", type("a&b"))
        // The engine is changed in memory only. Both an unknown name and null are expected to fall
        // back to Google.
        home.setting!!.searchEngine = "Unknown"
        assertEquals("https://www.google.com/search?q=cat", type("cat"))
        home.setting!!.searchEngine = null
        assertEquals("https://www.google.com/search?q=dog", type("dog"))
    }

    @Test
    fun refreshButtonReloadsClearsThenListens() {
        open()
        find<View>(R.id.linearGoogle).performClick()
        val refresh = find<ImageView>(R.id.imgRefresh)
        // The tag is set by hand so the first click takes the reload branch. Typed text switches
        // to the clear icon, clearing switches to the mic, and the mic then reports that no speech
        // recognizer is present.
        refresh.tag = "image_of_refresh"
        refresh.performClick()
        assertEquals(1, shadowOf(home.webView).reloadInvocations)
        find<EditText>(R.id.txtSiteUrl).setText("abc")
        assertEquals("image_of_clear", refresh.tag)
        refresh.performClick()
        assertEquals("", find<EditText>(R.id.txtSiteUrl).text.toString())
        assertEquals("image_of_mic", refresh.tag)
        refresh.performClick()
        assertEquals(app.getString(R.string.no_speechrecognizer_supported), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tabsDialogAddsSwitchesAndClosesTabs() {
        open()
        fun visit(page: String) {
            type(page)
            // Progress and title are reported by hand, then the test waits for the current tab's
            // row to hold this page.
            chrome().onProgressChanged(home.webView, 40)
            chrome().onReceivedTitle(home.webView, page)
            waitFor { rows("tabs", "id = ? AND siteUrl = ?", home.currentTab!!.id!!, page) == 1 }
        }
        fun dialog(): DialogFragment {
            // Waits for the previous dialog to be gone so that the new one is found, not the
            // closing one.
            waitFor { activity.supportFragmentManager.findFragmentByTag("ShowAllTabsDialog") == null }
            find<View>(R.id.imgShowTab).performClick()
            return shown("ShowAllTabsDialog", true)
        }
        fun list() = dialog().requireView().findViewById<RecyclerView>(R.id.recyclerTabs)
        // Measuring and laying out first lets the RecyclerView bind its rows, so the holder at
        // position i exists.
        fun RecyclerView.row(i: Int) = run { measure(0, 0); layout(0, 0, 1000, 1000); findViewHolderForAdapterPosition(i)!!.itemView }
        // tabs A, B and C, each on its page
        val pages = listOf("https://example.com/a", "https://example.com/b", "https://example.com/c")
        val tabs = pages.mapIndexed { i, page ->
            if (i > 0) {
                val before = home.currentTab!!.id!!
                click(dialog(), R.id.btnAddTab)
                // Tab ids grow, so a larger id means the new tab became current, and it opens on
                // the home shortcuts.
                waitFor { home.currentTab!!.id!! > before }
                assertEquals(View.VISIBLE, find<View>(R.id.coordinatorTest).visibility)
            }
            visit(page)
            home.currentTab!!.id!!
        }
        var tabList = list()
        waitFor { tabList.adapter?.itemCount == 3 }
        tabList.row(1).performClick()
        assertEquals(pages[1], url())
        // closing the shown B moves the browser to C, and the next page is saved to C's row
        tabList = list()
        waitFor { tabList.adapter?.itemCount == 3 }
        tabList.row(1).findViewById<View>(R.id.lblCloseTab).performClick()
        // Closing the shown tab B moves the browser to C, the next one in the list, and loads C's
        // page.
        waitFor { home.currentTab?.id == tabs[2] }
        assertEquals(pages[2], url())
        visit("https://example.com/d")
        // closing A, which is not shown, keeps C
        waitFor { tabList.adapter?.itemCount == 2 }
        // A is now at position 0, and closing it leaves C current.
        tabList.row(0).findViewById<View>(R.id.lblCloseTab).performClick()
        waitFor { tabList.adapter?.itemCount == 1 }
        assertEquals(tabs[2], home.currentTab?.id)
        // closing the only tab leaves a blank home tab
        tabList.row(0).findViewById<View>(R.id.lblCloseTab).performClick()
        // Closing the last tab leaves one row with no page and a new current id.
        waitFor { rows("tabs") == 1 && rows("tabs", "siteUrl IS NULL") == 1 }
        waitFor { home.currentTab?.id?.let { it != tabs[2] } == true }
        assertEquals(View.VISIBLE, find<View>(R.id.coordinatorTest).visibility)
    }

    @Test
    fun blankHomePageKeepsOneWebViewAndItsDownloadButtonFindsNoLink() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        open { homePage = "Blank Page" }
        val container = find<ViewGroup>(R.id.linearWebViewContainer)
        // A blank home page must leave exactly one WebView in the container.
        waitFor { container.childCount == 1 }
        // back from another screen: the blank page again, in place of the first one
        val first = home.webView
        // Leaving the screen and coming back replaces the WebView, and the container holds only
        // the new one.
        controller.pause().stop().start().resume()
        waitFor { home.webView !== first }
        assertEquals(listOf<View>(home.webView), (0 until container.childCount).map(container::getChildAt))
        find<View>(R.id.fabDownload).performClick()
        shown("NoLinkGetDialog", true)
    }

    @Test
    fun aPageWhoseRendererDiesLeavesForANewWebView() {
        open()
        find<View>(R.id.linearGoogle).performClick()
        val dead = home.webView
        // A crash report with important priority empties the container and destroys the dead
        // WebView.
        shadowOf(dead).webViewClient.onRenderProcessGone(dead, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = WebView.RENDERER_PRIORITY_IMPORTANT
        })
        val container = find<ViewGroup>(R.id.linearWebViewContainer)
        assertEquals(0, container.childCount)
        assertTrue(shadowOf(dead).wasDestroyCalled())
        // Typing the next address builds a fresh WebView as the container's only child.
        assertEquals("https://example.com", type("example.com"))
        assertEquals(listOf<View>(home.webView), (0 until container.childCount).map(container::getChildAt))
    }

    @Test
    fun homeMenuBookmarksCopiesAndSharesTheOpenSite() {
        open()
        menu(R.id.relAddBookmark)
        // Bookmarking is refused on the home screen. After Vimeo reports progress, its URL is
        // bookmarked, copied and shared.
        assertEquals("Homepage cannot be bookmarked, please open a website first.", ShadowToast.getTextOfLatestToast())
        find<View>(R.id.linearVimeo).performClick()
        chrome().onProgressChanged(home.webView, 40)
        menu(R.id.relAddBookmark)
        waitFor { query { bookmarkDao().isBookmarked("https://vimeo.com/") } }
        menu(R.id.relCopyLink)
        assertEquals("https://vimeo.com/", clip())
        menu(R.id.relShare)
        assertEquals("https://vimeo.com/", shared())
    }

    @Test
    fun homeMenuOpensBookmarksHistoryAndSettings() {
        open()
        // The bookmark and history items start their activities, and the settings item switches
        // the bottom navigation.
        menu(R.id.relBookmars)
        assertEquals(BookmarkActivity::class.java.name, started().component!!.className)
        menu(R.id.relHistory)
        assertEquals(HistoryActivity::class.java.name, started().component!!.className)
        menu(R.id.relSetting)
        assertEquals(R.id.navigation_setting, MainActivity.navView.selectedItemId)
    }

    @Test
    fun homeMenuClearsHistoryAfterConfirming() {
        open()
        query { historyDao().insert(History(null, null, "A", "https://example.com/a", null)) }
        menu(R.id.relClearHistory)
        // The history row inserted above is removed only after the confirm button in
        // HistoryDeleteDialog.
        click(shown("HistoryDeleteDialog"), R.id.btnDialogConfirm)
        waitFor { rows("history") == 0 }
    }

    @Test
    fun homeMenuSwitchesDesktopModeAndIncognito() {
        open()
        // The tab icon starts white; desktop mode changes the user agent, and incognito then
        // stores both flags and turns the icon yellow.
        waitFor { tabTint() == color(android.R.color.white) }
        find<View>(R.id.linearGoogle).performClick()
        menu(R.id.switchDesktopMode)
        assertTrue(home.webView.settings.userAgentString.contains("Macintosh"))
        menu(R.id.switchIncognitoMode)
        waitFor { rows("setting", "desktopModeOn = 1 AND incognitoOn = 1") == 1 }
        waitFor { tabTint() == color(R.color.colorYellow) }
    }

    @Test
    fun longPressOnImageOffersItsOptions() {
        open()
        find<View>(R.id.linearGoogle).performClick()
        val image = "https://example.com/cat.jpg"
        // Each choice sets the hit test again, long-presses, picks the option and waits for the
        // dialog to close before the next one.
        fun choose(id: Int) {
            shadowOf(home.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image))
            // Robolectric's WebView doesn't pass long presses on
            shadowOf(home.webView).onLongClickListener.onLongClick(home.webView)
            click(shown("ImageDownloadDialog"), id)
            waitFor { home.childFragmentManager.findFragmentByTag("ImageDownloadDialog") == null }
        }
        choose(R.id.lblCopyImageLink)
        assertEquals(image, clip())
        choose(R.id.lblShareImage)
        assertEquals(image, shared())
        choose(R.id.lblOpenInNewTab)
        // Opening in a new tab saves a tab row with the image link, while viewing it loads the
        // link in the current WebView.
        waitFor { rows("tabs", "siteUrl = ?", image) == 1 }
        choose(R.id.lblViewImage)
        assertEquals(image, url())
    }

    @Test
    fun youtubeNoLinkAndExitDialogs() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        open()
        type("https://www.youtube.com/watch?v=1")
        // Loading a resource from a YouTube page brings up YoutubeRestrictionDialog.
        shadowOf(home.webView).webViewClient.onLoadResource(home.webView, "https://www.youtube.com/player.js")
        click(shown("YoutubeRestrictionDialog"), R.id.btnDialogConfirm)
        type("example.com")
        find<View>(R.id.fabDownload).performClick()
        shown("NoLinkGetDialog", true)
        // Back on a page without history returns home, Back on home asks before exiting
        activity.onBackPressed()
        assertEquals(View.VISIBLE, find<View>(R.id.coordinatorTest).visibility)
        activity.onBackPressed()
        // Confirming the exit dialog finishes the activity.
        click(shown("ConfirmExitDialog"), R.id.btnDialogConfirm)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun visitedPagesGoToHistoryExceptInIncognitoAndTheTabIsSaved() {
        open()
        find<View>(R.id.linearVimeo).performClick()
        val fab = find<FloatingActionButton>(R.id.fabDownload)
        // the colour the spotted-media animation leaves
        fab.backgroundTintList = ColorStateList.valueOf(color(R.color.colorAccent))
        chrome().onProgressChanged(home.webView, 40)
        chrome().onReceivedTitle(home.webView, "Vimeo")
        waitFor { rows("history", "title = 'Vimeo' AND siteUrl = 'https://vimeo.com/'") == 1 }
        waitFor { rows("tabs", "siteUrl = 'https://vimeo.com/'") == 1 }
        waitFor { fab.backgroundTintList!!.defaultColor == color(R.color.colorBadgeText) }
        // With incognito on in memory, the Google tab is still saved, but history keeps only the
        // Vimeo row.
        home.setting!!.incognitoOn = true
        find<View>(R.id.linearGoogle).performClick()
        chrome().onProgressChanged(home.webView, 40)
        chrome().onReceivedTitle(home.webView, "Google")
        waitFor { rows("tabs", "siteUrl = 'https://www.google.com/'") == 1 }
        assertEquals(1, rows("history"))
    }
}
