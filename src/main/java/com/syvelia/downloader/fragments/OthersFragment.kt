package com.syvelia.downloader.fragments

import com.syvelia.downloader.adapters.DownloadedOthersAdapter
import com.syvelia.downloader.viewmodels.DownloadsViewModel

// The page of the Downloads tab for files that are neither videos nor photos
class OthersFragment : DownloadedPageFragment(2) {

    override fun makeAdapter(viewModel: DownloadsViewModel) = DownloadedOthersAdapter(requireContext(), viewModel)
}
