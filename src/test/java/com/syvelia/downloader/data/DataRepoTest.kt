package com.syvelia.downloader.data

import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DataRepoTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var db: AppDatabase

    @Before
    fun setUp() {
        resetDataSingletons()
        db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
    }

    @After
    fun tearDown() {
        db.close()
        resetDataSingletons()
    }

    @Test
    fun freshDatabaseGetsSettingsRowAndHomeTabThroughInitialWorker() {
        val database = AppDatabase.getInstance(app)
        val setting = database.settingDao().getSettings().await { it != null }
        assertEquals(0, setting.id)
        assertEquals("Default", setting.homePage)
        assertEquals("Google", setting.searchEngine)
        assertEquals("/storage/emulated/0/DownloaderPro/Downloads/", setting.downloadLocation)
        assertEquals(false, setting.incognitoOn)
        val tabs = database.tabsDao().getTabs().await { it.isNotEmpty() }
        assertEquals(1, tabs.size)
        assertEquals("Homepage", tabs[0].title)
        assertNull(tabs[0].siteUrl)
        database.close()
    }

    @Test
    fun bookmarksInsertIsBookmarkedAndDelete() = runBlocking {
        val repo = BookmarkRepo.getInstance(db.bookmarkDao())
        repo.insert(Bookmark(null, null, "A", "https://a.test/"))
        repo.insert(Bookmark(null, null, "B", "https://b.test/"))
        assertTrue(repo.isBookmarked("https://a.test/"))
        assertFalse(repo.isBookmarked("https://c.test/"))
        repo.delete("https://a.test/")
        assertFalse(repo.isBookmarked("https://a.test/"))
        assertEquals(listOf("B"), repo.bookMark.await().map { it.title })
        repo.deleteAllBookmark()
        assertTrue(repo.bookMark.await().isEmpty())
    }

    @Test
    fun historyNewestFirstUpdateTabIconAndDeleteAll() = runBlocking {
        val repo = HistoryRepo.getInstance(db.historyDao())
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        repo.insert(History(null, null, "Old", "https://old.test/", yesterday))
        repo.insert(History(null, null, "New", "https://new.test/", null))
        repo.updateTabIcon("https://old.test/", byteArrayOf(1, 2, 3))
        val history = repo.history.await()
        assertEquals(listOf("New", "Old"), history.map { it.title })
        assertNull(history[0].icon)
        assertArrayEquals(byteArrayOf(1, 2, 3), history[1].icon)
        repo.deleteFullHistory()
        assertTrue(repo.history.await().isEmpty())
    }

    @Test
    fun tabsInsertUpdateRemoveDeleteAllAndInsertBlank() = runBlocking {
        val repo = TabsRepo.getInstance(db.tabsDao())
        repo.insert(Tabs(null, null, "One", "https://one.test/"))
        repo.insert(Tabs(null, null, "Two", "https://two.test/"))
        val (one, two) = repo.tabs.await()
        one.title = "First"
        repo.updateTabData(one)
        repo.removeTab(two)
        repo.removeTab(null)
        assertEquals(listOf("First"), repo.tabs.await().map { it.title })
        repo.deleteAllTab()
        assertTrue(repo.tabs.await().isEmpty())
        repo.insertBlankTab()
        val blank = repo.tabs.await().single()
        assertEquals("Homepage", blank.title)
        assertNull(blank.siteUrl)
    }

    @Test
    fun downloadsDeleteByLocationRemovesEveryRowOfThatFile() = runBlocking {
        val repo = DownloadsRepo.getInstance(db.downloadsDao())
        repo.insertDownload(Downloads(null, "https://a.test/", "/d/a.mp4", "a", "1"))
        repo.insertDownload(Downloads(null, "https://a.test/", "/d/a.mp4", "a", "2"))
        repo.insertDownload(Downloads(null, "https://b.test/", "/d/b.jpg", "b", "3"))
        repo.deleteDownload("/d/a.mp4")
        assertEquals(listOf("/d/b.jpg"), repo.downloads.await().map { it.downloadLocation })
    }
}
