package com.syvelia.downloader.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.syvelia.downloader.R

// Shown instead of downloading while "download over Wi-Fi only" is on and there is no Wi-Fi
class DownloadOverWifiDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.download_over_wifi_title)
            .setMessage(R.string.download_over_wifi_message)
            .setPositiveButton(android.R.string.ok, null)
            .create()
}
