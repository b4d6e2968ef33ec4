/*
 * Base for the Downloads page lists. Subclasses supply the thumbnail, how a file opens and the
 * listener that receives a source URL. Setting list redraws every row. Each bound row builds its
 * File from the stored location and wires tap, Source and Delete. Delete runs on the view model's
 * IO scope, removing the file first and then its record through deleteVideo.
 */
package com.syvelia.downloader.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import com.syvelia.downloader.MainActivity
import com.syvelia.downloader.R
import com.syvelia.downloader.data.Downloads
import com.syvelia.downloader.interfaces.OnHistoryBookmarkSelect
import com.syvelia.downloader.viewmodels.DownloadsViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

// Rows of one Downloads page: a tap opens the file, Source opens the page it came from in the
// browser, Delete removes the row and the file
abstract class DownloadedAdapter(protected val context: Context, private val viewModel: DownloadsViewModel) :
    RecyclerView.Adapter<DownloadedAdapter.ViewHolder>() {

    /**
     * Replacing the list redraws all rows at once; no per-item diff is done.
     */
    var list: List<Downloads> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Read at tap time, so a listener set after binding is still used; when it is null, Source
     * only switches to the home tab.
     */
    protected abstract val onHistoryBookmarkSelect: OnHistoryBookmarkSelect?

    protected abstract fun showThumb(imgThumb: ImageView, file: File)

    protected abstract fun open(file: File)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgThumb: ImageView = view.findViewById(R.id.imgThumb)
        val lblTitle: TextView = view.findViewById(R.id.lblTitle)
        val lblSource: TextView = view.findViewById(R.id.lblSource)
        val lblDelete: TextView = view.findViewById(R.id.lblDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_downloaded, parent, false))

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val downloads = list[position]
        // A missing location still yields a File so the row can bind; Delete checks the raw value
        // instead.
        val file = File(downloads.downloadLocation ?: "")
        holder.lblTitle.text = downloads.videoTitle ?: file.name
        showThumb(holder.imgThumb, file)
        holder.itemView.setOnClickListener { open(file) }
        val siteUrl = downloads.downloadFrom
        // A null or empty source hides the label, so its click handler cannot fire for those rows.
        holder.lblSource.visibility = if (siteUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.lblSource.setOnClickListener {
            if (siteUrl != null) {
                onHistoryBookmarkSelect?.onSelect(siteUrl)
                // The browser is on the home tab
                MainActivity.navView.selectedItemId = R.id.navigation_home
            }
        }
        holder.lblDelete.setOnClickListener {
            // Rows with no stored location cannot be deleted.
            val location = downloads.downloadLocation ?: return@setOnClickListener
            viewModel.viewModelScope.launch(Dispatchers.IO) {
                // The result of delete is ignored, so a file that is already gone still has its
                // record removed.
                File(location).delete()
                viewModel.deleteVideo(location)
            }
        }
    }

    // Hands the file to another app through the app's FileProvider
    protected fun openWith(file: File, type: String) {
        // The authority is the package name plus .fileprovider and must match the app's declared
        // FileProvider; a file outside its configured paths makes getUriForFile throw
        // IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        // The read grant lets the chosen app open the content URI.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(intent, "Open with"))
    }
}
