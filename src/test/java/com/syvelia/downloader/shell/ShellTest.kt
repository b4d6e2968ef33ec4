/*
 * Shared helpers for the shell tests, and Robolectric tests of the app shell: the intro pager,
 * bottom-bar tab switching with Back, activity recreation, the start tab taken from an intent,
 * links from other apps and ad blocking. The helpers work on the database returned by
 * AppDatabase.getInstance and on its settings row. launchMain and store both await that row first.
 * idle runs queued main-looper work, so the effects of clicks and setup can be checked.
 */
package com.syvelia.downloader.shell

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.widget.Button
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.syvelia.downloader.IntroActivity
import com.syvelia.downloader.MainActivity
import com.syvelia.downloader.R
import com.syvelia.downloader.data.AppDatabase
import com.syvelia.downloader.data.Setting
import com.syvelia.downloader.data.await
import com.syvelia.downloader.data.resetDataSingletons
import com.syvelia.downloader.data.waitFor
import com.syvelia.downloader.fragments.CustomWebViewClient
import com.syvelia.downloader.fragments.HomeFragment
import com.syvelia.downloader.viewmodels.SettingViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs every task queued on the main looper, so posted fragment transactions and callbacks finish
 * before assertions.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

internal fun db() = AppDatabase.getInstance(RuntimeEnvironment.getApplication())

// The settings row, once InitialWorker has written it
internal fun settings() = db().settingDao().getSettings()

/**
 * Loads the row, applies the change in memory and writes it back. The lambda runs with the Setting
 * as receiver, so store { searchEngine = ... } sets fields directly.
 */
internal fun store(change: Setting.() -> Unit) {
    val setting = settings().await().apply(change)
    runBlocking(Dispatchers.IO) { db().settingDao().update(setting) }
}

/**
 * Awaits the settings row before building MainActivity, then idles so work posted during start-up
 * has run before the activity is returned.
 */
internal fun launchMain(intent: Intent? = null): MainActivity {
    settings().await()
    val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    idle()
    return main
}

/**
 * Names the one tab fragment that is not hidden. single() fails if none or more than one is shown,
 * and !! fails if a tab's fragment is missing.
 */
internal fun MainActivity.shownTab() = listOf("HomeFragment", "DownloadFragment", "SettingFragment")
    .single { supportFragmentManager.findFragmentByTag(it)!!.isHidden.not() }

// Waits until the settings screen holds a stored row that passes the check: a click before its
// last delivery would be undone by that delivery
internal fun MainActivity.settingsShown(check: (Setting) -> Boolean = { true }) = waitFor {
    // The view model comes from the settings fragment's own store, so it is the instance that
    // fragment uses. A null value means no row has arrived yet and counts as not ready.
    val fragment = supportFragmentManager.findFragmentByTag("SettingFragment")!!
    ViewModelProvider(fragment).get(SettingViewModel::class.java).settings.value?.let(check) == true
}

internal fun MainActivity.home() = supportFragmentManager.findFragmentByTag("HomeFragment") as HomeFragment

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @Before fun freshDatabase() = resetDataSingletons()

    @Test
    fun introShowsFourPagesAndItsStartButtonOnlyOnTheLastOpensMain() {
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        val pager = intro.findViewById<ViewPager>(R.id.viewPagerIntro)
        val start = intro.findViewById<Button>(R.id.btnStartDownload)
        assertEquals(4, pager.adapter!!.count)
        // Each page is made current without animation. The button must be VISIBLE only on index 3
        // and INVISIBLE, not GONE, on the others.
        for (page in 0..3) {
            pager.setCurrentItem(page, false)
            idle()
            // Pages carry their index as view tag, so finding the tag shows the page has been
            // built.
            assertNotNull(pager.findViewWithTag<View>(page))
            assertEquals(if (page == 3) View.VISIBLE else View.INVISIBLE, start.visibility)
        }
        start.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
    }

    @Test
    fun bottomBarSwitchesTabsAndBackReturnsHome() {
        val main = launchMain()
        assertEquals("HomeFragment", main.shownTab())
        main.findViewById<View>(R.id.navigation_setting).performClick()
        idle()
        assertEquals("SettingFragment", main.shownTab())
        main.findViewById<View>(R.id.navigation_download).performClick()
        idle()
        assertEquals("DownloadFragment", main.shownTab())
        // Back from another tab must return to home rather than leave the activity.
        main.onBackPressed()
        idle()
        assertEquals("HomeFragment", main.shownTab())
        assertEquals(R.id.navigation_home, MainActivity.navView.selectedItemId)
        // the tab left by Back can be chosen again
        main.findViewById<View>(R.id.navigation_download).performClick()
        idle()
        assertEquals("DownloadFragment", main.shownTab())
    }

    @Test
    fun aRecreatedActivityKeepsOneSetOfTabsOnTheShownOne() {
        settings().await()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        controller.get().findViewById<View>(R.id.navigation_setting).performClick()
        idle()
        // recreate() destroys the activity and rebuilds it from saved state. The three tab
        // fragments must come back once, not be added again beside the restored ones.
        controller.recreate()
        idle()
        val main = controller.get()
        assertEquals(3, main.supportFragmentManager.fragments.count { it.id == R.id.fragment_container })
        assertEquals("SettingFragment", main.shownTab())
        assertEquals(R.id.navigation_setting, MainActivity.navView.selectedItemId)
    }

    @Test
    fun startsOnTheTabTheIntentNames() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("initial_main_fragment", R.id.navigation_setting)
        assertEquals("SettingFragment", launchMain(intent).shownTab())
    }

    @Test
    fun eachLinkFromAnotherAppOpensInTheBrowser() {
        val app = RuntimeEnvironment.getApplication()
        for (link in listOf("https://example.com/one", "https://example.com/two")) {
            val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.packageName)
            // a new MainActivity for every link, not the running one's onNewIntent
            val target = app.packageManager.resolveActivity(view, 0)!!.activityInfo
            // LAUNCH_MULTIPLE lets each link start a new MainActivity.
            assertEquals(MainActivity::class.java.name to ActivityInfo.LAUNCH_MULTIPLE, target.name to target.launchMode)
            val main = launchMain(view)
            // Reading webView can throw before it exists, so a throw counts as not loaded yet.
            waitFor { runCatching { main.home().webView.url }.getOrNull() == link }
        }
    }

    @Test
    fun adHostsAndTheirSubdomainsAreBlockedOnlyWhileBlockingIsOn() {
        val main = launchMain()
        val ads = MainActivity.browserManager
        // The first check is polled until the blocking list is loaded. After that, a subdomain of
        // a listed host must match, while an unlisted host with ad in its path must not.
        waitFor { ads.checkUrlIfAds("https://doubleclick.net/") }
        assertTrue(ads.checkUrlIfAds("https://ad.doubleclick.net/banner.js"))
        assertFalse(ads.checkUrlIfAds("https://example.com/ad.js"))

        val home = main.home()
        // A client built directly on the home fragment lets requests be tested without loading
        // pages.
        val client = CustomWebViewClient(home)
        // The settings switch turns blocking on and off through the stored settings
        main.findViewById<View>(R.id.navigation_setting).performClick()
        main.settingsShown()
        // The first click must turn blocking on and the second off. Each state is awaited in the
        // stored row and in the home fragment's copy before requests are tried.
        for (on in listOf(true, false)) {
            main.findViewById<View>(R.id.switchBlockAds).performClick()
            main.settingsShown { it.isBlockAds == on }
            waitFor { home.setting?.isBlockAds == on }
            val response = client.shouldInterceptRequest(null, request("https://ad.doubleclick.net/banner.js"))
            // While blocking is on, a listed request gets a response with null data. While off it
            // gets null, which lets the web view load it normally.
            if (on) assertNull(response!!.data) else assertNull(response)
            // An unlisted host is not intercepted in either state.
            assertNull(client.shouldInterceptRequest(null, request("https://example.com/ad.js")))
        }
    }

    /**
     * A minimal request for shouldInterceptRequest: only the URL differs between calls, and every
     * flag is false.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
