/*
 * Room queries for the bookmark table: a live newest-first list, a check by URL, an insert that
 * skips conflicting rows, and deletion of one URL or of all rows.
 */
package com.syvelia.downloader.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface BookmarkDao {

    @Query("SELECT * FROM bookmark ORDER BY dateAdded DESC")
    fun getBookMark(): LiveData<List<Bookmark>>

    /**
     * EXISTS yields 0 or 1, which Room maps to false or true; several rows with the same siteUrl
     * still give true.
     */
    @Query("SELECT EXISTS(SELECT * FROM bookmark WHERE siteUrl = :siteUrl)")
    suspend fun isBookmarked(siteUrl: String): Boolean

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(bookmark: Bookmark)

    @Query("Delete  from bookmark")
    suspend fun deleteAllBookmark()

    @Query("Delete from bookmark where siteUrl = :siteUrl")
    suspend fun delete(siteUrl: String)

}
