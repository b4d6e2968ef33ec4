/*
 * Fills the shared dialog_message layout in code. It sets a message and a sub message, shows the
 * sub message, and leaves a single OK button that only dismisses. The cancel button is removed.
 */
package com.syvelia.downloader.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.syvelia.downloader.R

// Shown when the download button is tapped and nothing was spotted on the page
class NoLinkGetDialog : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_message, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.lblDialogMessage).text = "No downloadable link found on this page."
        view.findViewById<TextView>(R.id.lblDialogSubMessage).text = "Play the video first, then tap download again."
        // This dialog sets visibility explicitly. YoutubeRestrictionDialog uses the same layout
        // but leaves the sub message as the layout declares it.
        view.findViewById<TextView>(R.id.lblDialogSubMessage).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.btnDialogConfirm).text = "OK"
        view.findViewById<TextView>(R.id.btnDialogConfirm).setOnClickListener { dismiss() }
        // GONE rather than INVISIBLE, so the hidden cancel button takes up no space next to OK.
        view.findViewById<TextView>(R.id.btnDialogCancel).visibility = View.GONE
    }
}
