/*
 * Room entity that holds the app's settings as a single row. SettingDao reads only id 0, so the
 * row is found only when its id is 0.
 */
package com.syvelia.downloader.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Every field is nullable, so an unset option reads as null rather than as a default.
 */
@Entity(tableName = "setting")
class Setting(
    @PrimaryKey(autoGenerate = false) var id: Int?,
    var downloadLocation: String?,
    var downloadOverWifi: Boolean?,
    var homePage: String?,
    var isBlockAds: Boolean?,
    var savePassword: Boolean?,
    var searchEngine: String?,
    var incognitoOn: Boolean?,
    var isPrivateFolder: Boolean?,
    var privateDownloadLocation: String?,
    var desktopModeOn: Boolean?,
    var selectedLanguage: String?,
    var languageCode: String?
)
