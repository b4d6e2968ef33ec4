/*
 * Room entity for one downloads row. id stays null on new objects so that Room assigns the next
 * key on insert.
 */
package com.syvelia.downloader.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "downloads")
class Downloads(
    @PrimaryKey(autoGenerate = true) var id: Int?,
    var downloadFrom: String?,
    var downloadLocation: String?,
    var videoTitle: String?,
    var downloadId: String?
)
