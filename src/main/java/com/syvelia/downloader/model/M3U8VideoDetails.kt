package com.syvelia.downloader.model

import java.io.Serializable

/**
 * An HLS stream: the variant playlists of a master playlist (lowest bandwidth first, each with its
 * absolute link and its RESOLUTION where given), or a single media playlist as its only entry.
 */
class M3U8VideoDetails(
    var videoTitle: String?,
    val thumbUrl: String?,
    val videoResolution: List<VideoResolution>
) : Serializable {
    // The index in videoResolution the user picked
    var selectedResolution = 0
    // The page the stream was spotted on, set by DownloadOptionDialog
    var downloadFrom: String? = null
}
