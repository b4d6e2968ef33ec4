package com.syvelia.downloader.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One browser tab; a null id lets Room assign one on insert.
 */
@Entity(tableName = "tabs")
class Tabs(
    @PrimaryKey(autoGenerate = true) var id: Int?,
    var icon: ByteArray?,
    var title: String?,
    var siteUrl: String?
)
