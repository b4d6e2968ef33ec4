/*
 * Shows the three home page names as a single-choice list, with the one matching the "home_page"
 * argument checked. A tap sends the chosen name to the listener and then closes the dialog. With
 * no listener set through setOnHomePageSelectListener, a tap only dismisses.
 */
package com.syvelia.downloader.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

// Picks what the browser opens with; the current choice comes in "home_page"
class HomePageDialog : DialogFragment() {

    interface OnHomePageSelectListener {
        fun onSelect(homePageName: String)
    }

    private var onHomePageSelectListener: OnHomePageSelectListener? = null

    fun setOnHomePageSelectListener(listener: OnHomePageSelectListener) {
        onHomePageSelectListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The names HomeFragment.setHomePage tells apart
        val homePages = arrayOf("Default", "Last Open", "Blank Page")
        // The match ignores case. A missing argument or an unknown name gives -1, so no item
        // starts checked.
        val current = homePages.indexOfFirst { it.equals(arguments?.getString("home_page"), true) }
        return AlertDialog.Builder(requireContext())
            .setTitle("Home page")
            .setSingleChoiceItems(homePages, current) { _, which ->
                onHomePageSelectListener?.onSelect(homePages[which])
                // The dialog closes on any tap, including a tap on the item already checked.
                dismiss()
            }
            .create()
    }
}
