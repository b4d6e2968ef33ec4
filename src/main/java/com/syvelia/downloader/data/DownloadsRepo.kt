/*
 * A process-wide singleton that forwards download-record reads and writes to the DownloadsDao
 * supplied on the first getInstance call.
 */
package com.syvelia.downloader.data

import androidx.lifecycle.LiveData

class DownloadsRepo private constructor(private val downloadsDao: DownloadsDao) {

    /**
     * Each read of this property calls the DAO again and returns a fresh LiveData.
     */
    val downloads: LiveData<List<Downloads>>
        get() = downloadsDao.getDownloads()

    suspend fun insertDownload(downloads: Downloads) = downloadsDao.insertDownload(downloads)

    suspend fun deleteDownload(downloadLocation: String) =
        downloadsDao.deleteDownload(downloadLocation)

    companion object {
        // For Singleton instantiation
        @Volatile
        private var instance: DownloadsRepo? = null

        // Uses double-checked locking on the companion. Once an instance exists, the dao argument
        // of later calls is ignored.
        fun getInstance(downloadsDao: DownloadsDao): DownloadsRepo {
            return instance ?: synchronized(this) {
                instance ?: DownloadsRepo(downloadsDao).also { instance = it }
            }
        }
    }
}
