/*
 * Builds a dialog whose whole content is a ProgressBar created in code. Back presses and outside
 * taps cannot close it, so the code that shows it must dismiss it.
 */
package com.syvelia.downloader.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment

// A spinner shown while an ad is on its way
class LoadingDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is set in onCreate, before onCreateDialog builds the dialog, so the dialog is
        // created as non-cancelable.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return ProgressBar(requireContext())
    }
}
