/*
 * Writes the fragment's current setting through settingRepo, and setting must be non-null.
 */
package com.syvelia.downloader.fragments

class HomeFragmentSettingSaver(private val fragment: HomeFragment) {
    suspend fun save()
    {
        fragment.settingRepo.update(fragment.setting!!)
    }
}
