/*
 * A process-wide singleton that exposes the settings row, both as LiveData and as a direct read,
 * through the SettingDao from its first getInstance call.
 */
package com.syvelia.downloader.data

import androidx.lifecycle.LiveData

class SettingRepo private constructor(private val settingsDao: SettingDao) {

    suspend fun update(setting: Setting) = settingsDao.update(setting)

    val settings: LiveData<Setting>
        get() = settingsDao.getSettings()
    /**
     * Each access runs getSetting's blocking query again; with AppDatabase's builder, that fails
     * on the main thread.
     */
    val setting: Setting
        get() = settingsDao.getSetting()

    companion object {
        // For Singleton instantiation
        @Volatile
        private var instance: SettingRepo? = null

        // Later calls ignore their dao argument and return the first repo.
        fun getInstance(settingsDao: SettingDao): SettingRepo {
            return instance ?: synchronized(this) {
                instance ?: SettingRepo(settingsDao).also { instance = it }
            }
        }
    }

}
