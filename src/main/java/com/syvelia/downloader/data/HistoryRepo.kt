/*
 * A process-wide singleton that forwards history reads and writes to the HistoryDao supplied on
 * the first getInstance call.
 */
package com.syvelia.downloader.data

import androidx.lifecycle.LiveData

class HistoryRepo private constructor(private val historyDao: HistoryDao) {

    /**
     * Each read of this property queries again through the DAO and returns a new LiveData, sorted
     * newest first.
     */
    val history: LiveData<List<History>>
        get() = historyDao.getHistory()

    /**
     * The insert replaces any existing row that has the same id.
     */
    suspend fun insert(history: History) = historyDao.insert(history)

    suspend fun delete(siteUrl: String) = historyDao.delete(siteUrl)

    suspend fun deleteFullHistory() = historyDao.deleteFullHistory()

    //set the icon of the history rows of this url
    suspend fun updateTabIcon(siteUrl: String?, icon: ByteArray?) = historyDao.updateTabIcon(siteUrl, icon)

    companion object {
        // For Singleton instantiation
        @Volatile
        private var instance: HistoryRepo? = null

        // Only the first call builds the repo; later calls return it and ignore their dao
        // argument.
        fun getInstance(historyDao: HistoryDao): HistoryRepo {
            return instance ?: synchronized(this) {
                instance ?: HistoryRepo(historyDao).also { instance = it }
            }
        }
    }
}
