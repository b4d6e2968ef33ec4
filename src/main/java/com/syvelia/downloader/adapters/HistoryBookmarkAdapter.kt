/*
 * Supplies the two pages of the home screen's history and bookmark pager; with this behaviour only
 * the page on screen reaches resumed.
 */
package com.syvelia.downloader.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.syvelia.downloader.fragments.BookmarkFragment
import com.syvelia.downloader.fragments.HistoryFragment

//the history and bookmark pages of the home screen
class HistoryBookmarkAdapter(fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Position 0 is history and 1 is bookmarks; getItem and getPageTitle must keep that same
     * order.
     */
    override fun getCount() = 2

    override fun getItem(position: Int): Fragment =
        if (position == 0) HistoryFragment() else BookmarkFragment()

    override fun getPageTitle(position: Int): CharSequence =
        if (position == 0) "History" else "Bookmarks"
}
