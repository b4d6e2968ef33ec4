package com.syvelia.downloader.fragments

import com.syvelia.downloader.adapters.DownloadedPhotosAdapter
import com.syvelia.downloader.viewmodels.DownloadsViewModel

// The photos page of the Downloads tab
class PhotosFragment : DownloadedPageFragment(1) {

    override fun makeAdapter(viewModel: DownloadsViewModel) = DownloadedPhotosAdapter(requireContext(), viewModel)
}
