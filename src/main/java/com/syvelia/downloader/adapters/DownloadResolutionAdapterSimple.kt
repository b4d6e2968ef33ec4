package com.syvelia.downloader.adapters

import android.content.Context
import com.syvelia.downloader.model.DownloadVideoData

// The links of a spotted file; a link without a known height is named by the file type
class DownloadResolutionAdapterSimple(private val data: DownloadVideoData, context: Context) :
    DownloadResolutionAdapter(context) {
    override val resolutions get() = data.videoResolution.orEmpty()
    override val selected get() = data.selectedResolution

    override fun otherLabel(position: Int) = data.extension?.trimStart('.')?.uppercase() ?: "File"
}
