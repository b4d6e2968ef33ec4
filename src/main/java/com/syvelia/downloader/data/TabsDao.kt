/*
 * Room access to the tabs table: a LiveData list that Room refreshes when the table changes, and
 * suspend writes for single tabs or the whole table.
 */
package com.syvelia.downloader.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface TabsDao {

    /**
     * Oldest tab first, so the last one is the tab added last.
     */
    @Query("SELECT * FROM tabs ORDER BY id")
    fun getTabs(): LiveData<List<Tabs>>

    /**
     * REPLACE makes inserting an id that already exists overwrite that row; a null id gets a new
     * one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(tabs: Tabs)

    @Update
    suspend fun update(tabs: Tabs)

    /**
     * Room matches the row by primary key, so a tab with a null id deletes nothing.
     */
    @Delete
    suspend fun delete(tabs: Tabs)

    @Query("DELETE FROM tabs")
    suspend fun deleteAllTab()

}
