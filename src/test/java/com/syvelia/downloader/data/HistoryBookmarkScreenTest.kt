package com.syvelia.downloader.data

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvelia.downloader.BookmarkActivity
import com.syvelia.downloader.MainActivity
import com.syvelia.downloader.R
import com.syvelia.downloader.fragments.HistoryFragment
import com.syvelia.downloader.fragments.HomeFragment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HistoryBookmarkScreenTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var database: AppDatabase

    @Before
    fun setUp() {
        resetDataSingletons()
        database = AppDatabase.getInstance(app)
        // the settings row of InitialWorker, which the home screen needs
        database.settingDao().getSettings().await { it != null }
    }

    @After
    fun tearDown() {
        database.close()
        resetDataSingletons()
    }

    private fun minutesAgo(minutes: Int) = Calendar.getInstance().apply { add(Calendar.MINUTE, -minutes) }

    private fun rows(recycler: RecyclerView): List<View> {
        val spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY)
        recycler.measure(spec, spec)
        recycler.layout(0, 0, 1000, 1000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    private fun titles(recycler: RecyclerView) =
        rows(recycler).map { it.findViewById<TextView>(R.id.lblSiteTitle).text.toString() }

    @Test
    fun visitedPagesShowNewestFirstAndATapLoadsThePageInTheBrowser() {
        runBlocking {
            val repo = HistoryRepo.getInstance(database.historyDao())
            repo.insert(History(null, null, "Older", "https://older.test/", minutesAgo(5)))
            repo.insert(History(null, null, "Newer", "https://newer.test/", minutesAgo(1)))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = activity.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        // the history page of the home screen's pager
        var recycler: RecyclerView? = null
        waitFor {
            recycler = home.childFragmentManager.fragments.filterIsInstance<HistoryFragment>()
                .firstOrNull()?.view?.findViewById(R.id.recyclerSites)
            recycler != null
        }
        waitFor { titles(recycler!!) == listOf("Newer", "Older") }

        rows(recycler!!)[0].performClick()
        waitFor { home.view?.findViewById<TextView>(R.id.txtSiteUrl)?.text.toString() == "https://newer.test/" }
        waitFor { home.webView.url == "https://newer.test/" }
    }

    @Test
    fun deletingOneThenAllBookmarksEmptiesTheList() {
        val repo = BookmarkRepo.getInstance(database.bookmarkDao())
        runBlocking {
            repo.insert(Bookmark(null, null, "A", "https://a.test/", minutesAgo(3)))
            repo.insert(Bookmark(null, null, "B", "https://b.test/", minutesAgo(2)))
            repo.insert(Bookmark(null, null, "C", "https://c.test/", minutesAgo(1)))
        }
        val activity = Robolectric.buildActivity(BookmarkActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerSites)
        waitFor { titles(recycler) == listOf("C", "B", "A") }

        rows(recycler)[1].findViewById<View>(R.id.lblDelete).performClick()
        waitFor { titles(recycler) == listOf("C", "A") }
        assertFalse(runBlocking { repo.isBookmarked("https://b.test/") })

        activity.findViewById<View>(R.id.lblClearAll).performClick()
        waitFor { titles(recycler).isEmpty() }
        assertFalse(runBlocking { repo.isBookmarked("https://a.test/") })
    }
}
