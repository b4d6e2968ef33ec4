/*
 * Receives a single scanned video record for the current page and updates HomeFragment on the main
 * thread. The record is stored even when the fragment is detached, and the button is touched only
 * while isAdded.
 */
package com.syvelia.downloader.fragments

import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import com.syvelia.downloader.R
import com.syvelia.downloader.model.DownloadVideoData
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class HomeFragmentWebViewUrlHandler(private val fragment: HomeFragment):
    Function1<DownloadVideoData?, Unit> {
    override fun invoke(videoInfo: DownloadVideoData?) {
        GlobalScope.launch(Dispatchers.Main) {
            fragment.vimeoVideo = videoInfo
            if (fragment.isAdded)
                if (fragment.vimeoVideo != null) {
                    // An Instagram ".jpg" result is discarded by clearing vimeoVideo, but the
                    // button's tint is left unchanged here. A null extension compares unequal to
                    // ".jpg".
                    if (fragment.webView?.url?.contains("instagram.com") == true && fragment.vimeoVideo?.extension.equals(".jpg")) {
                        fragment.vimeoVideo = null
                    } else {
                        fragment.showDownloadButtonWithAnimation()
                    }
                } else {
                    // When there is no record, the button is tinted with colorBadgeText.
                    fragment.requireView().findViewById<FloatingActionButton>(R.id.fabDownload)
                        .setBackgroundTintList(
                            ColorStateList.valueOf(
                                ContextCompat.getColor(
                                    fragment.requireContext(),
                                    R.color.colorBadgeText
                                )
                            )
                        )
                }
        }
    }
}
