package com.syvelia.downloader.model

import java.io.Serializable

/**
 * A spotted video, audio, image or file, as DownloadOptionDialog shows it and PumpHelper downloads
 * it. thumbUrl carries the thumbnail (often the media link itself, which Glide can show).
 */
class DownloadVideoData(
    title: String?,
    listOfResolution: List<VideoResolution>?,
    duration: Int,
    thumbUrl: String?,
    val extension: String?
) : Serializable {
    var videoTitle: String? = title
    val videoResolution: List<VideoResolution>? = listOfResolution
    // The index in videoResolution the user picked
    var selectedResolution = 0
    val thumbUrl: String? = thumbUrl
}
