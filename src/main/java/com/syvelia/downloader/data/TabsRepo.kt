package com.syvelia.downloader.data

import androidx.lifecycle.LiveData

class TabsRepo private constructor(private val tabsDao: TabsDao) {

    val tabs: LiveData<List<Tabs>>
        get() = tabsDao.getTabs()

    suspend fun insert(tabs: Tabs) = tabsDao.insert(tabs)

    suspend fun updateTabData(tabs: Tabs) = tabsDao.update(tabs)

    suspend fun removeTab(tabs: Tabs?) {
        tabs?.let { tabsDao.delete(it) }
    }

    suspend fun deleteAllTab() = tabsDao.deleteAllTab()

    //a new tab showing the home page
    suspend fun insertBlankTab() = tabsDao.insert(homeTab())

    companion object {
        // For Singleton instantiation
        @Volatile
        private var instance: TabsRepo? = null

        fun getInstance(tabsDao: TabsDao): TabsRepo {
            return instance ?: synchronized(this) {
                instance ?: TabsRepo(tabsDao).also { instance = it }
            }
        }

        //HomeFragment shows its home screen for a tab titled "Homepage" without url
        fun homeTab() = Tabs(null, null, "Homepage", null)
    }
}
