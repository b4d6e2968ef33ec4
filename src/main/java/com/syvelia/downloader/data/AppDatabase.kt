/*
 * Defines the Room database with five tables (settings, tabs, history, bookmarks and downloads)
 * and hands out one shared instance per process through getInstance. The database is built lazily
 * on the first request, using double-checked locking. When Room creates the database file for the
 * first time, its callback enqueues a one-time InitialWorker through WorkManager.
 */
package com.syvelia.downloader.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.syvelia.downloader.workers.InitialWorker

@Database(
    entities = [Setting::class, Tabs::class, History::class, Bookmark::class, Downloads::class],
    version = 1,
)
/**
 * Converter lets Room store Calendar fields as millisecond longs.
 */
@TypeConverters(Converter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun settingDao(): SettingDao
    abstract fun tabsDao(): TabsDao
    abstract fun historyDao(): HistoryDao
    abstract fun bookmarkDao(): BookmarkDao
    abstract fun downloadsDao(): DownloadsDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            // The volatile read skips the lock once the database is built, and the second check
            // inside synchronized stops two threads from each building one.
            return instance ?: synchronized(this) {
                instance ?: buildDatabase(context).also {
                    instance = it
                }

            }
        }

        private fun buildDatabase(context: Context) = Room.databaseBuilder(
            context, AppDatabase::class.java, "DownloadPro"
        ).addCallback(object : Callback() {
            // Room calls onCreate only when the database file is first created, not on every open,
            // so the worker is enqueued once for each fresh database.
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                val initialWorkRequest =
                    OneTimeWorkRequestBuilder<InitialWorker>().build()
                WorkManager.getInstance(context).enqueue(initialWorkRequest)
            }
        }).build()

    }
}
