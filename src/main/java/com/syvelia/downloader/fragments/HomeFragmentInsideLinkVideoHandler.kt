/*
 * Receives the result of scanning a link, which is a direct video record, HLS playlist details or
 * both, and updates HomeFragment on the main thread. Both values are stored on the fragment before
 * the isAdded check, so they are kept even when the fragment is detached. Only the download
 * button's look depends on being attached. A direct video takes priority over playlist details
 * when deciding whether to show the button.
 */
package com.syvelia.downloader.fragments

import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import com.syvelia.downloader.R
import com.syvelia.downloader.model.DownloadVideoData
import com.syvelia.downloader.model.M3U8VideoDetails
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class HomeFragmentInsideLinkVideoHandler(private val fragment: HomeFragment): Function2<DownloadVideoData?, M3U8VideoDetails?, Unit> {
    override fun invoke(videoData: DownloadVideoData?, m3U8VideoDetails: M3U8VideoDetails?) {
        GlobalScope.launch(Dispatchers.Main) {
            fragment.vimeoVideo = videoData
            fragment.m3U8VideoDetails = m3U8VideoDetails
            if (fragment.isAdded) {
                if (fragment.vimeoVideo != null) {
                    // Instagram images are dropped. When the page url contains "instagram.com" and
                    // the extension is exactly ".jpg", vimeoVideo is cleared and the button is
                    // tinted as if nothing was found, even if playlist details were also stored.
                    if (fragment.webView.url?.contains("instagram.com") == true && fragment.vimeoVideo?.extension?.equals(".jpg") == true) {
                        fragment.vimeoVideo = null
                        fragment.requireView().findViewById<FloatingActionButton>(R.id.fabDownload)
                            .setBackgroundTintList(
                                ColorStateList.valueOf(
                                    ContextCompat.getColor(
                                        fragment.requireContext(),
                                        R.color.colorBadgeText
                                    )
                                )
                            )
                    } else {
                        fragment.showDownloadButtonWithAnimation()
                    }
                } else if (fragment.m3U8VideoDetails != null) {
                    fragment.showDownloadButtonWithAnimation()
                } else {
                    // When neither value is present, the button is only recoloured with
                    // colorBadgeText.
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
}
