/*
 * Fills the DownloadedAdapter hooks for the other kinds of download: a fixed icon picked by
 * extension, a chooser keyed by MIME type, and a listener shared through the companion.
 */
package com.syvelia.downloader.adapters

import android.content.Context
import android.webkit.MimeTypeMap
import android.widget.ImageView
import com.syvelia.downloader.R
import com.syvelia.downloader.interfaces.OnHistoryBookmarkSelect
import com.syvelia.downloader.viewmodels.DownloadsViewModel
import java.io.File

// Other downloads (music, apps, archives): an icon of the kind, opened by an app for its type
class DownloadedOthersAdapter(context: Context, viewModel: DownloadsViewModel) : DownloadedAdapter(context, viewModel) {

    override val onHistoryBookmarkSelect get() = listener

    override fun showThumb(imgThumb: ImageView, file: File) {
        // The match is case sensitive, so "MP3" gets the archive icon, as does any extension not
        // listed.
        imgThumb.setImageResource(
            when (file.extension) {
                "mp3" -> R.drawable.download_music
                "apk" -> R.drawable.download_apk
                else -> R.drawable.download_zip
            }
        )
    }

    override fun open(file: File) =
        openWith(file, MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "*/*")

    companion object {
        // Shared by every instance of this adapter; the last call to the setter wins.
        private var listener: OnHistoryBookmarkSelect? = null

        fun setOnHistoryBookmarkSelect(onHistoryBookmarkSelect: OnHistoryBookmarkSelect) {
            listener = onHistoryBookmarkSelect
        }
    }
}
