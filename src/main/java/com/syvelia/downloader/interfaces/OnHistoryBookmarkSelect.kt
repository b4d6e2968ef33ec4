package com.syvelia.downloader.interfaces

//a history or bookmark row was tapped: open its site in the browser
interface OnHistoryBookmarkSelect {
    fun onSelect(siteUrl: String)
}
