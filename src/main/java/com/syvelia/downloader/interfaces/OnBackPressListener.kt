package com.syvelia.downloader.interfaces

// Back press on the home tab, handed on by MainActivity
interface OnBackPressListener {
    fun onBackPress()
}
