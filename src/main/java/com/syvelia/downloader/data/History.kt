/*
 * Room entity for one browsing-history row.
 */
package com.syvelia.downloader.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Calendar

@Entity(tableName = "history")
class History(
    @PrimaryKey(autoGenerate = true) var id: Int?,
    var icon: ByteArray?,
    var title: String?,
    var siteUrl: String?,
    dateAdded: Calendar?,
) {
    /**
     * A null date passed in is replaced by the current time, so newly built rows get a timestamp
     * for HistoryDao's newest-first ordering.
     */
    var dateAdded: Calendar? = dateAdded ?: Calendar.getInstance()
}
