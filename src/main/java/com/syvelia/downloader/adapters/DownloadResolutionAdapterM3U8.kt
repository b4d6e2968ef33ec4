/*
 * Feeds the resolution grid from the playlist details, read on each access, so a changed
 * selectedResolution shows on the next redraw.
 */
package com.syvelia.downloader.adapters

import android.content.Context
import com.syvelia.downloader.model.M3U8VideoDetails

// The variant streams of an HLS playlist
class DownloadResolutionAdapterM3U8(private val details: M3U8VideoDetails, context: Context) :
    DownloadResolutionAdapter(context) {
    override val resolutions get() = details.videoResolution
    override val selected get() = details.selectedResolution

    /**
     * Positions start at zero, so the first variant without a height reads "Stream 1".
     */
    override fun otherLabel(position: Int) = "Stream ${position + 1}"
}
