/*
 * Fills dialog_message from its arguments and from two overridable hooks, then reports the user's
 * choice to a single OnButtonClick before dismissing. Subclasses change the main line through
 * message and the confirm label through confirmText.
 */
package com.syvelia.downloader.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.syvelia.downloader.R

/**
 * Asks before deleting; args "selected_task" (the name of what goes) and "is_show_r_u_sure" (adds
 * the "Are you sure?" line). History clearing and exit use it with their own words.
 */
open class ConfirmDeleteDialog : DialogFragment() {
    interface OnButtonClick {
        fun onDeleteClick()
        fun onCancelClick()
    }

    /**
     * Not kept in the arguments, so after the dialog is recreated it is null and both buttons only
     * dismiss until it is set again.
     */
    private var onButtonClick: OnButtonClick? = null

    fun setOnButtonClick(onButtonClick: OnButtonClick) {
        this.onButtonClick = onButtonClick
    }

    open fun message(): String {
        val task = arguments?.getString("selected_task")
        // For example, selected_task "clip.mp4" gives: Delete "clip.mp4"?
        return if (task != null) "Delete \"$task\"?" else "Delete the selected item?"
    }

    /**
     * Read in onViewCreated, so an override must hold its value by then.
     */
    open val confirmText = "Delete"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_message, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.lblDialogMessage).text = message()
        // A missing argument reads false and leaves the sub line as the layout has it.
        if (arguments?.getBoolean("is_show_r_u_sure") == true) {
            view.findViewById<TextView>(R.id.lblDialogSubMessage).text = "Are you sure?"
            view.findViewById<TextView>(R.id.lblDialogSubMessage).visibility = View.VISIBLE
        }
        view.findViewById<TextView>(R.id.btnDialogConfirm).text = confirmText
        view.findViewById<TextView>(R.id.btnDialogConfirm).setOnClickListener {
            // The listener runs before dismiss, while the dialog is still attached.
            onButtonClick?.onDeleteClick()
            dismiss()
        }
        view.findViewById<TextView>(R.id.btnDialogCancel).setOnClickListener {
            onButtonClick?.onCancelClick()
            dismiss()
        }
    }
}
