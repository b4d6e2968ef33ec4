/*
 * Binds Site rows, shown by the history and bookmark lists, to icon, title and URL, while the
 * caller decides what a tap and a delete do. A tap passes the URL to the listener the supplier
 * returns at that moment, then closes the activity unless it is MainActivity. Delete hands the
 * row's key back to onDelete.
 */
package com.syvelia.downloader.adapters

import android.app.Activity
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvelia.downloader.MainActivity
import com.syvelia.downloader.R
import com.syvelia.downloader.interfaces.OnHistoryBookmarkSelect

//one row of the history or bookmark list; key is what the delete call takes
class Site(val key: String, val icon: ByteArray?, val title: String?, val siteUrl: String?)

/**
 * The listener comes from a function, so it is looked up on each tap rather than fixed when the
 * adapter is built.
 */
class SiteListAdapter(
    private val activity: Activity,
    private val onHistoryBookmarkSelect: () -> OnHistoryBookmarkSelect?,
    private val onDelete: (String) -> Unit
) : RecyclerView.Adapter<SiteListAdapter.SiteViewHolder>() {

    /**
     * Replacing the list redraws every row; nothing is diffed.
     */
    var sites: List<Site> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    class SiteViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgSiteIcon: ImageView = view.findViewById(R.id.imgSiteIcon)
        val lblSiteTitle: TextView = view.findViewById(R.id.lblSiteTitle)
        val lblSiteUrl: TextView = view.findViewById(R.id.lblSiteUrl)
        val lblDelete: TextView = view.findViewById(R.id.lblDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SiteViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.layout_site_row, parent, false)
    )

    override fun getItemCount() = sites.size

    override fun onBindViewHolder(holder: SiteViewHolder, position: Int) {
        val site = sites[position]
        // A null icon clears the image; bytes that fail to decode give a null bitmap, which clears
        // it too.
        holder.imgSiteIcon.setImageBitmap(site.icon?.let { BitmapFactory.decodeByteArray(it, 0, it.size) })
        // A row without a title shows its URL twice.
        holder.lblSiteTitle.text = site.title ?: site.siteUrl
        holder.lblSiteUrl.text = site.siteUrl
        holder.itemView.setOnClickListener {
            // Rows without a URL pass nothing on, but on the full screen lists the tap still
            // closes the screen.
            site.siteUrl?.let { onHistoryBookmarkSelect()?.onSelect(it) }
            //on the full screen lists go back to the browser
            if (activity !is MainActivity) activity.finish()
        }
        holder.lblDelete.setOnClickListener { onDelete(site.key) }
    }
}
