package com.syvelia.downloader.workers

object GlobalVariables {
    //set while the settings are being changed by the user
    @Volatile
    var settingsUpdated = false
}
