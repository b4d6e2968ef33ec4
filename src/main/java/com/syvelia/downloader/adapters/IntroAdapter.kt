/*
 * Supplies the intro pager, building each page from its position; only the page on screen is
 * resumed.
 */
package com.syvelia.downloader.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.syvelia.downloader.fragments.IntroFragment

// The four intro pages
class IntroAdapter(fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * getItem passes positions 0 to 3 to IntroFragment.newInstance.
     */
    override fun getCount(): Int = 4

    override fun getItem(position: Int): Fragment = IntroFragment.newInstance(position)
}
