package com.syvelia.downloader.objects

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.syvelia.downloader.data.AppDatabase
import com.syvelia.downloader.data.BookmarkRepo
import com.syvelia.downloader.data.DownloadsRepo
import com.syvelia.downloader.data.HistoryRepo
import com.syvelia.downloader.data.SettingRepo
import com.syvelia.downloader.data.TabsRepo
import com.syvelia.downloader.viewmodels.BookmarkViewModel
import com.syvelia.downloader.viewmodels.DownloadsViewModel
import com.syvelia.downloader.viewmodels.HistoryViewModel
import com.syvelia.downloader.viewmodels.SettingViewModel
import com.syvelia.downloader.viewmodels.ShowAllTabsViewModel

//builds the view models of the screens on their repos
object InjectorUtils {

    fun provideSettingViewModelFactory(context: Context): ViewModelProvider.Factory =
        factory { SettingViewModel(SettingRepo.getInstance(database(context).settingDao())) }

    fun provideBookmarkViewModelFactory(context: Context): ViewModelProvider.Factory =
        factory { BookmarkViewModel(BookmarkRepo.getInstance(database(context).bookmarkDao())) }

    fun provideHistoryViewModelFactory(context: Context): ViewModelProvider.Factory =
        factory { HistoryViewModel(HistoryRepo.getInstance(database(context).historyDao())) }

    fun provideDownloadsViewModelFactory(context: Context): ViewModelProvider.Factory =
        factory { DownloadsViewModel(DownloadsRepo.getInstance(database(context).downloadsDao())) }

    fun provideShowAllTabsViewModelFactory(context: Context): ViewModelProvider.Factory =
        factory { ShowAllTabsViewModel(TabsRepo.getInstance(database(context).tabsDao())) }

    private fun database(context: Context) = AppDatabase.getInstance(context.applicationContext)

    private fun factory(build: () -> ViewModel) = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = build() as T
    }
}
