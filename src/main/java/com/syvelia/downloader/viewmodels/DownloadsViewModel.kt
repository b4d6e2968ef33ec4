package com.syvelia.downloader.viewmodels

import androidx.lifecycle.ViewModel
import com.syvelia.downloader.data.DownloadsRepo

//DownloadsViewModel class
class DownloadsViewModel(private val downloadsRepo : DownloadsRepo) : ViewModel(){

    //get download list from Download repo class
    val downloadsList = downloadsRepo.downloads

    //delete download from Download repo class
    suspend fun deleteVideo(downloadLocation: String) = downloadsRepo.deleteDownload(downloadLocation)

}
