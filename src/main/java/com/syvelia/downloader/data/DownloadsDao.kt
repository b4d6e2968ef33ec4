/*
 * Room access to the downloads table: a live, unordered list of all rows, an insert, and deletion
 * by stored file location.
 */
package com.syvelia.downloader.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DownloadsDao {

    @Query("Select * from downloads")
    fun getDownloads(): LiveData<List<Downloads>>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertDownload(downloads: Downloads)

    /**
     * Removes every row whose downloadLocation matches, so rows that share a location are deleted
     * together.
     */
    @Query("DELETE FROM downloads WHERE downloadLocation = :downloadLocation")
    suspend fun deleteDownload(downloadLocation: String)

}
