/*
 * Room access to the single settings row with id 0, either as LiveData or as a direct read, plus
 * insert and update.
 */
package com.syvelia.downloader.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface SettingDao {

    @Query("SELECT * FROM setting WHERE id = 0")
    fun getSettings(): LiveData<Setting>

    /**
     * Blocking query: Room refuses main-thread queries unless the builder allows them, and
     * AppDatabase's builder does not.
     */
    @Query("SELECT * FROM setting WHERE id = 0")
    fun getSetting(): Setting

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(setting: Setting)

    /**
     * Update matches by primary key, so it changes a row only if the setting's id is already
     * stored.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(setting: Setting)

}
