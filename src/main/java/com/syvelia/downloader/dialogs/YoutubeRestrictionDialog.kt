/*
 * Fills the shared dialog_message layout with a message and two buttons. "Other sites" calls the
 * listener's onSiteSelect and dismisses, and "Close" only dismisses. Without a listener set
 * through setOnOtherSiteSelect, both buttons just close the dialog.
 */
package com.syvelia.downloader.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.syvelia.downloader.R

// Tells that YouTube videos can't be downloaded; "Other sites" leads back to the home page
class YoutubeRestrictionDialog : DialogFragment() {
    interface OnOtherSiteSelect {
        fun onSiteSelect()
    }

    private var onOtherSiteSelect: OnOtherSiteSelect? = null

    fun setOnOtherSiteSelect(onOtherSiteSelect: OnOtherSiteSelect) {
        this.onOtherSiteSelect = onOtherSiteSelect
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_message, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.lblDialogMessage).text =
            "Downloading from YouTube is not allowed by its terms of service."
        view.findViewById<TextView>(R.id.btnDialogConfirm).text = "Other sites"
        view.findViewById<TextView>(R.id.btnDialogConfirm).setOnClickListener {
            onOtherSiteSelect?.onSiteSelect()
            dismiss()
        }
        // The sub message label is left untouched, so it shows as the layout declares it.
        view.findViewById<TextView>(R.id.btnDialogCancel).text = "Close"
        view.findViewById<TextView>(R.id.btnDialogCancel).setOnClickListener { dismiss() }
    }
}
