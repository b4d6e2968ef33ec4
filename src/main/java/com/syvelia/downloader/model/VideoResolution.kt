package com.syvelia.downloader.model

import java.io.Serializable

/**
 * One downloadable stream of a spotted item: its link and, where the page or playlist tells them,
 * its size in pixels and a thumbnail.
 */
class VideoResolution(
    videoUrl: String?,
    val width: Int?,
    val height: Int?,
    val thumb: String?
) : Serializable {
    val videoLink: String? = videoUrl
}
