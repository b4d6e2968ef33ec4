/*
 * Hosts the Downloads tab: a ViewPager of three child pages (videos, photos, others) linked to a
 * TabLayout. setInitialPage stores the wanted page, and onViewCreated applies it once the pager is
 * built; if the view already exists, the call also moves the pager at once. pageOf maps a file
 * path to the same page index that each page uses to filter its rows.
 */
package com.syvelia.downloader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.syvelia.downloader.R

// The Downloads tab: pages of downloaded videos, photos and others
class DownloadFragment : Fragment() {

    /**
     * Read in onViewCreated; it stays 0 (videos) unless setInitialPage is called.
     */
    private var initialPage = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_download, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewPager = view.findViewById<ViewPager>(R.id.viewPagerDownloads)
        // The child fragment manager makes the pages belong to this fragment. With this behavior,
        // only the page on screen is resumed.
        viewPager.adapter = object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = PAGE_TITLES.size
            // The order must match PAGE_TITLES and pageOf. Any position past 1 gives
            // OthersFragment.
            override fun getItem(position: Int): Fragment = when (position) {
                0 -> VideoFragment()
                1 -> PhotosFragment()
                else -> OthersFragment()
            }
            override fun getPageTitle(position: Int) = PAGE_TITLES[position]
        }
        // The tab labels come from getPageTitle.
        view.findViewById<TabLayout>(R.id.tabDownloads).setupWithViewPager(viewPager)
        // This is set after the adapter, so the index refers to pages that exist.
        viewPager.currentItem = initialPage
    }

    // 0 videos, 1 photos, 2 others; kept for the view when it is not made yet
    fun setInitialPage(index: Int) {
        initialPage = index
        // Before the view is made, view is null and only the field is kept.
        view?.findViewById<ViewPager>(R.id.viewPagerDownloads)?.currentItem = index
    }

    companion object {
        private val PAGE_TITLES = arrayOf("Videos", "Photos", "Others")

        // The page of a downloaded file, by the rule PumpHelper's completion notification uses
        fun pageOf(filePath: String?) = when {
            // The checks run in order and use contains, not endsWith: "a.jpg.mp4" goes to 0, and
            // "clip.mp4.part" also goes to 0.
            filePath == null -> 2
            filePath.contains(".mp4") -> 0
            filePath.contains(".jpg") -> 1
            else -> 2
        }
    }
}
