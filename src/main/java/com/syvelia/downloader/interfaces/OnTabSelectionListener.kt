/*
 * Told which tab was picked; the tab may be null.
 */
package com.syvelia.downloader.interfaces

import com.syvelia.downloader.data.Tabs

interface OnTabSelectionListener {
    fun onTabSelect(tabs: Tabs?)
}
