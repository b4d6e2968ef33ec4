/*
 * Shows nine languages as a single-choice list with the current one checked. The tapped language's
 * name and code go to the listener, and then the dialog closes.
 */
package com.syvelia.downloader.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

// Picks the app language; the current one comes in "selected_language" and "selected_language_code"
class LanguageChooserDialog : DialogFragment() {

    interface OnLanguageChooseListener {
        fun onLanguageChoose(selectedLanguage: String, languageCode: String)
    }

    private var onLanguageChooseListener: OnLanguageChooseListener? = null

    fun setOnLanguageChooseListener(listener: OnLanguageChooseListener) {
        onLanguageChooseListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // languages and codes are parallel arrays: index i of one pairs with index i of the other,
        // so they must change together. For example, tapping which = 2 sends ("Spanish", "es").
        val languages = arrayOf("English", "Hindi", "Spanish", "French", "German", "Portuguese", "Russian", "Arabic", "Indonesian")
        val codes = arrayOf("en", "hi", "es", "fr", "de", "pt", "ru", "ar", "in")
        // The code decides first. The name is tried only when the code is missing or unknown (-1).
        // If neither matches, no item is checked.
        var current = codes.indexOf(arguments?.getString("selected_language_code"))
        if (current < 0) current = languages.indexOf(arguments?.getString("selected_language"))
        return AlertDialog.Builder(requireContext())
            .setTitle("Language")
            .setSingleChoiceItems(languages, current) { _, which ->
                onLanguageChooseListener?.onLanguageChoose(languages[which], codes[which])
                dismiss()
            }
            .create()
    }
}
