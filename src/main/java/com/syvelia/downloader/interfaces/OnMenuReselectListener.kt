package com.syvelia.downloader.interfaces

import android.view.MenuItem

// Bottom menu events that MainActivity hands on to the home tab
interface OnMenuReselectListener {
    fun isHomeFragmentVisible(isVisible: Boolean)
    fun menuReselect(menuItem: MenuItem)
}
