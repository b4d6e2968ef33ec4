package com.syvelia.downloader.fragments

import com.syvelia.downloader.adapters.DownloadedVideoAdapter
import com.syvelia.downloader.viewmodels.DownloadsViewModel

// The videos page of the Downloads tab
class VideoFragment : DownloadedPageFragment(0) {

    override fun makeAdapter(viewModel: DownloadsViewModel) = DownloadedVideoAdapter(requireContext(), viewModel)

    // MainActivity hands its permission results on to whoever set this
    interface OnRequestPermissionsResult {
        fun onResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
    }
}
