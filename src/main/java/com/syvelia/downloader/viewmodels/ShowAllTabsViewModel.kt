/*
 * exposes the repository's tabs and runs each tab change in viewModelScope, so calls return before
 * the repository finishes.
 */
package com.syvelia.downloader.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syvelia.downloader.data.Tabs
import com.syvelia.downloader.data.TabsRepo
import kotlinx.coroutines.launch

class ShowAllTabsViewModel(private val tabsRepo: TabsRepo?) : ViewModel() {

    /**
     * null when no repository is given, and then each method only launches a coroutine that does
     * nothing.
     */
    var tabs = tabsRepo?.tabs

    fun removeTab(tabs: Tabs?){
        viewModelScope.launch {
            tabsRepo?.removeTab(tabs)
        }
    }

    fun deleteAllTab(){
        viewModelScope.launch {
            tabsRepo?.deleteAllTab()
        }
    }

    fun insertBlankTab(){
        viewModelScope.launch {
            tabsRepo?.insertBlankTab()
        }
    }


}
