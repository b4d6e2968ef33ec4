package com.syvelia.downloader.viewmodels

import androidx.lifecycle.ViewModel
import com.syvelia.downloader.data.BookmarkRepo

//BookmarkViewModel class
class BookmarkViewModel(private val bookmarkRepo : BookmarkRepo) : ViewModel() {

    //get bookmarks list from repo class
    val bookMarkList = bookmarkRepo.bookMark

    //delete all bookmarks
    suspend fun deleteAllBookmark() = bookmarkRepo.deleteAllBookmark()

    //delete the bookmark of a site
    suspend fun delete(siteUrl: String) = bookmarkRepo.delete(siteUrl)



}
