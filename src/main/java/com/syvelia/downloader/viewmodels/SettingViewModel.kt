package com.syvelia.downloader.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.syvelia.downloader.data.Setting
import com.syvelia.downloader.data.SettingRepo
import com.syvelia.downloader.workers.GlobalVariables
import kotlinx.coroutines.launch

//SettingViewModel class
class SettingViewModel(private val settingsRepo : SettingRepo) : ViewModel() {

    //get app settings from settings repo class
    val settings = settingsRepo.settings

    //current version of app
    var currentVersion = "v4.2"

    //update settings after user any change in settings
    fun updateSettings(setting: Setting){
        // Runs in viewModelScope, so it is cancelled if the ViewModel is cleared; the flag is set
        // before the write finishes.
        viewModelScope.launch {
            GlobalVariables.settingsUpdated = true
            settingsRepo.update(setting)
        }
    }

}
