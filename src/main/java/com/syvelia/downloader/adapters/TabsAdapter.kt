/*
 * Binds the tab list it is given by reference, so later changes show only when the caller notifies
 * the adapter. Each row shows the stored icon or the launcher icon, and a title. A tap writes the
 * tab id to shared preferences, then tells the listener kept in the companion, then runs
 * onSelected. Close is left to onClose.
 */
package com.syvelia.downloader.adapters

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvelia.downloader.R
import com.syvelia.downloader.data.Tabs
import com.syvelia.downloader.helpers.SharedPrefHelper
import com.syvelia.downloader.interfaces.OnTabSelectionListener

/**
 * The open tabs; a tap selects the tab (its id is kept as "selected_tab_id"), close removes it.
 */
class TabsAdapter(
    private val tabList: List<Tabs>,
    private val onClose: (Tabs) -> Unit,
    private val onSelected: () -> Unit
) : RecyclerView.Adapter<TabsAdapter.TabViewHolder>() {

    companion object {
        /**
         * Static, so one listener serves every TabsAdapter and stays set after an adapter is gone.
         */
        private var onTabSelectionListener: OnTabSelectionListener? = null

        fun setOnTabSelectionListener(onTabSelectionListener: OnTabSelectionListener) {
            this.onTabSelectionListener = onTabSelectionListener
        }
    }

    class TabViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgTabIcon: ImageView = view.findViewById(R.id.imgTabIcon)
        val lblTabTitle: TextView = view.findViewById(R.id.lblTabTitle)
        val lblCloseTab: TextView = view.findViewById(R.id.lblCloseTab)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder {
        return TabViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_tab, parent, false))
    }

    override fun getItemCount() = tabList.size

    override fun onBindViewHolder(holder: TabViewHolder, position: Int) {
        val tab = tabList[position]
        val icon = tab.icon
        // Icon bytes that fail to decode give a null bitmap and an empty image, not the launcher
        // icon.
        if (icon != null) {
            holder.imgTabIcon.setImageBitmap(BitmapFactory.decodeByteArray(icon, 0, icon.size))
        } else {
            holder.imgTabIcon.setImageResource(R.mipmap.ic_launcher)
        }
        // A tab with no URL reads Homepage whatever its title; otherwise the title shows, or the
        // URL when the title is null.
        holder.lblTabTitle.text = if (tab.siteUrl == null) "Homepage" else tab.title ?: tab.siteUrl
        holder.itemView.setOnClickListener {
            // The id is saved before the listener runs, so a listener reading selected_tab_id sees
            // the new value; a tab with a null id leaves the stored one as it was.
            tab.id?.let { SharedPrefHelper(holder.itemView.context).putInt("selected_tab_id", it) }
            onTabSelectionListener?.onTabSelect(tab)
            onSelected()
        }
        holder.lblCloseTab.setOnClickListener { onClose(tab) }
    }
}
