/*
 * Room access to the history table: a live newest-first list, insert-or-replace, deletion of one
 * row, clearing all rows, and icon updates by URL.
 */
package com.syvelia.downloader.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface HistoryDao {

    @Query("SELECT * FROM history ORDER BY dateAdded DESC")
    fun getHistory(): LiveData<List<History>>

    /**
     * With REPLACE, an insert whose id already exists overwrites that row; with a null id, Room
     * assigns a new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(history: History)

    @Query("Delete from history where id = :siteUrl")
    suspend fun delete(siteUrl: String)

    @Query("Delete from history")
    suspend fun deleteFullHistory()

    /**
     * Sets the icon on every history row with this siteUrl, not only the latest one.
     */
    @Query("UPDATE history SET icon = :icon WHERE siteUrl = :siteUrl")
    suspend fun updateTabIcon(siteUrl: String?, icon: ByteArray?)

}
