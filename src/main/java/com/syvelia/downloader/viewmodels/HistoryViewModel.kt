package com.syvelia.downloader.viewmodels

import androidx.lifecycle.ViewModel
import com.syvelia.downloader.data.HistoryRepo

//HistoryViewModel class
class HistoryViewModel(private val historyRepo: HistoryRepo) : ViewModel() {

    //get user history list from user history repo class
    val historyList = historyRepo.history

    //delete user particular history from user history repo class
    suspend fun deleteHistory(siteUrl : String) = historyRepo.delete(siteUrl)

    //delete all user history
    suspend fun deleteFullHistory() = historyRepo.deleteFullHistory()

}
