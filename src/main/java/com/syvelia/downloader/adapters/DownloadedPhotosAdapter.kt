/*
 * Fills the DownloadedAdapter hooks for photos: Glide loads the file as its own thumbnail, and a
 * tap opens the photo in PhotoActivity.
 */
package com.syvelia.downloader.adapters

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.syvelia.downloader.PhotoActivity
import com.syvelia.downloader.R
import com.syvelia.downloader.interfaces.OnHistoryBookmarkSelect
import com.syvelia.downloader.viewmodels.DownloadsViewModel
import java.io.File

// Downloaded photos: the photo as thumbnail, opened in PhotoActivity
class DownloadedPhotosAdapter(context: Context, viewModel: DownloadsViewModel) : DownloadedAdapter(context, viewModel) {

    override val onHistoryBookmarkSelect get() = listener

    override fun showThumb(imgThumb: ImageView, file: File) {
        // A file that is missing or cannot be decoded shows the launcher icon instead.
        Glide.with(context).load(file).error(R.mipmap.ic_launcher).into(imgThumb)
    }

    override fun open(file: File) {
        // PhotoActivity receives the absolute path under the key image_to_show.
        context.startActivity(Intent(context, PhotoActivity::class.java).putExtra("image_to_show", file.absolutePath))
    }

    companion object {
        /**
         * One listener for all instances, kept in the companion; setting it again replaces it.
         */
        private var listener: OnHistoryBookmarkSelect? = null

        fun setOnHistoryBookmarkSelect(onHistoryBookmarkSelect: OnHistoryBookmarkSelect) {
            listener = onHistoryBookmarkSelect
        }
    }
}
