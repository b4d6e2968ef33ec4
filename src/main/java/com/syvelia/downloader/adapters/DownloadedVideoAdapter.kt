/*
 * Fills the DownloadedAdapter hooks for videos: Glide takes a frame of the file as the thumbnail,
 * and a tap offers the file to video players.
 */
package com.syvelia.downloader.adapters

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.syvelia.downloader.R
import com.syvelia.downloader.interfaces.OnHistoryBookmarkSelect
import com.syvelia.downloader.viewmodels.DownloadsViewModel
import java.io.File

// Downloaded videos: a frame of the video as thumbnail, opened in a video player
class DownloadedVideoAdapter(context: Context, viewModel: DownloadsViewModel) : DownloadedAdapter(context, viewModel) {

    override val onHistoryBookmarkSelect get() = listener

    override fun showThumb(imgThumb: ImageView, file: File) {
        // When no frame can be loaded, the row shows the no-image placeholder.
        Glide.with(context).load(file).error(R.drawable.video_no_image).into(imgThumb)
    }

    override fun open(file: File) = openWith(file, "video/*")

    companion object {
        private var listener: OnHistoryBookmarkSelect? = null

        fun setOnHistoryBookmarkSelect(onHistoryBookmarkSelect: OnHistoryBookmarkSelect) {
            listener = onHistoryBookmarkSelect
        }
    }
}
