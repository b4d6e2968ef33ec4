package com.syvelia.downloader.fragments

import com.syvelia.downloader.data.Tabs
import com.syvelia.downloader.dialogs.ImageDownloadDialog
import com.syvelia.downloader.downloadinghelper.PumpHelper
import com.syvelia.downloader.model.DownloadVideoData
import com.syvelia.downloader.model.VideoResolution
import com.syvelia.downloader.workers.GlobalVariables
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class HomeFragmentImageDownloadOptionListener(private val fragment: HomeFragment
) : ImageDownloadDialog.OnImageDownloadOptionChoose {
    override fun onImageView() {
        fragment.setCurrentLink(fragment.longClickObjectLink ?: "www.google.com")
    }

    override fun onOpenInNewTab() {
        // webView must be non-null here because its title is read with !!. The new tab takes the
        // current tab's icon, which is null when no tab is selected.
        val tabs = Tabs(null, fragment.currentTab?.icon, fragment.webView!!.title, fragment.longClickObjectLink)
        GlobalScope.launch {
            fragment.tabList = null
            fragment.isLastIdSelected = true
            fragment.tabsRepo.insert(tabs)
        }
    }

    override fun onSaveImage() {
        val videoInfo = DownloadVideoData(
            fragment.webView!!.title,
            listOf(VideoResolution(
                fragment.longClickObjectLink, null, null, null
            )),
            0,
            fragment.longClickObjectLink,
            ".jpg"
        )
        // Saved as a single resolution with a .jpg extension; the current page url goes alongside.
        // As in DownloadOptionDialog, the flag is cleared so PumpHelper does not drop the request.
        GlobalVariables.settingsUpdated = false
        PumpHelper.getInstance(fragment.requireContext()).newDownload(videoInfo, fragment.webView!!.url)
    }

    override fun onShareImage() {
        val url =
            fragment.longClickObjectLink ?: "www.google.com"
        fragment.shareLink(url)
    }

    override fun onCopyToClipboard() {
        fragment.copyLinkToClipboard(fragment.longClickObjectLink)
    }
}
