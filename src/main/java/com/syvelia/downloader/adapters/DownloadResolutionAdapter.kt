package com.syvelia.downloader.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.syvelia.downloader.R
import com.syvelia.downloader.model.VideoResolution

// The download dialog's grid cells, one per resolution; the selected one is shown activated
abstract class DownloadResolutionAdapter(private val context: Context) : BaseAdapter() {
    abstract val resolutions: List<VideoResolution>
    abstract val selected: Int

    // Label of a cell whose height is not known
    abstract fun otherLabel(position: Int): String

    override fun getCount() = resolutions.size

    override fun getItem(position: Int) = resolutions[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val cell = convertView as? TextView ?: LayoutInflater.from(context)
            .inflate(R.layout.layout_download_resolution_item, parent, false) as TextView
        cell.text = resolutions[position].height?.let { "${it}p" } ?: otherLabel(position)
        cell.isActivated = position == selected
        return cell
    }
}
