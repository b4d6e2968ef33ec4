/*
 * Inflates a layout of five labels and wires each one to a method of OnImageDownloadOptionChoose.
 * A tap calls that method on the listener, if one was set through setOnImageDownloadOptionChoose,
 * and then dismisses. One click handler, built in a loop, serves all five labels.
 */
package com.syvelia.downloader.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.syvelia.downloader.R

// The choices for a long-pressed image
class ImageDownloadDialog : DialogFragment() {
    interface OnImageDownloadOptionChoose {
        fun onImageView()
        fun onOpenInNewTab()
        fun onSaveImage()
        fun onShareImage()
        fun onCopyToClipboard()
    }

    private var onImageDownloadOptionChoose: OnImageDownloadOptionChoose? = null

    fun setOnImageDownloadOptionChoose(onImageDownloadOptionChoose: OnImageDownloadOptionChoose) {
        this.onImageDownloadOptionChoose = onImageDownloadOptionChoose
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_image_download, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Maps each label id to the interface method it triggers. A new choice needs an entry here
        // and a label with that id in dialog_image_download.
        val options = mapOf<Int, (OnImageDownloadOptionChoose) -> Unit>(
            R.id.lblViewImage to { it.onImageView() },
            R.id.lblOpenInNewTab to { it.onOpenInNewTab() },
            R.id.lblSaveImage to { it.onSaveImage() },
            R.id.lblShareImage to { it.onShareImage() },
            R.id.lblCopyImageLink to { it.onCopyToClipboard() }
        )
        for ((id, choose) in options) {
            // Every id in the map must exist in the layout. A missing one makes this call fail
            // when the view is created.
            view.findViewById<TextView>(id).setOnClickListener {
                // let hands the listener to the mapped lambda. With no listener set, the tap only
                // closes the dialog.
                onImageDownloadOptionChoose?.let(choose)
                dismiss()
            }
        }
    }
}
