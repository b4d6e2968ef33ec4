package com.syvelia.downloader.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Calendar

@Entity(tableName = "bookmark")
class Bookmark(
    @PrimaryKey(autoGenerate = true) var id: Int?,
    var icon: ByteArray?,
    var title: String?,
    var siteUrl: String?,
    dateAdded: Calendar? = null,
) {
    /**
     * A null dateAdded falls back to the current time, as in History.
     */
    var dateAdded: Calendar? = dateAdded ?: Calendar.getInstance()
}
