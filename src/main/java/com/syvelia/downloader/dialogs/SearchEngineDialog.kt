/*
 * Lists eight engine names as a single choice, with the one equal to "search_engine_name" checked.
 * The tapped name goes to the listener, and then the dialog closes.
 */
package com.syvelia.downloader.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

// Picks the search engine; the current one comes in "search_engine_name"
class SearchEngineDialog : DialogFragment() {

    interface OnSearchEngineSelect {
        fun onSelect(searchEngine: String)
    }

    private var onSearchEngineSelect: OnSearchEngineSelect? = null

    fun setOnSearchEngineSelect(listener: OnSearchEngineSelect) {
        onSearchEngineSelect = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The engines HomeFragment.getSearchLink knows
        val engines = arrayOf("Google", "Bing", "Yahoo", "DuckDuckGo", "Yandex", "Aol", "Baidu", "Naver")
        // This lookup is case-sensitive, unlike HomePageDialog's. "google" checks nothing (-1),
        // and so does a missing argument.
        val current = engines.indexOf(arguments?.getString("search_engine_name"))
        return AlertDialog.Builder(requireContext())
            .setTitle("Search engine")
            .setSingleChoiceItems(engines, current) { _, which ->
                onSearchEngineSelect?.onSelect(engines[which])
                // The dialog closes even when no listener was set through setOnSearchEngineSelect.
                dismiss()
            }
            .create()
    }
}
