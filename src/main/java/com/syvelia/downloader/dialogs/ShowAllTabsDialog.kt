/*
 * Shows the tabs from ShowAllTabsViewModel in a full-width list and turns taps into view model
 * writes plus listener callbacks. Each emission of the tabs LiveData rebuilds the count label and
 * the adapter, so the list follows the stored tabs as they change. Closing the last tab and Close
 * all both go through closeAllTabs. That method wipes every tab, inserts a blank one, calls
 * allTabClose and dismisses. Add tab inserts a blank tab, calls onAddingTab and dismisses.
 */
package com.syvelia.downloader.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvelia.downloader.R
import com.syvelia.downloader.adapters.TabsAdapter
import com.syvelia.downloader.data.Tabs
import com.syvelia.downloader.fragments.HomeFragment
import com.syvelia.downloader.objects.InjectorUtils
import com.syvelia.downloader.viewmodels.ShowAllTabsViewModel

/**
 * Lists the open tabs: select one, close one, close all (a blank home tab stays) or add a tab.
 */
class ShowAllTabsDialog : DialogFragment() {
    interface OnAllTabCloseListener {
        fun allTabClose()
        fun onAddingTab()
    }

    private var onAllTabCloseListener: OnAllTabCloseListener? = null

    fun setOnAllTabCloseListener(onAllTabCloseListener: OnAllTabCloseListener) {
        this.onAllTabCloseListener = onAllTabCloseListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_show_all_tabs, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The dialog's window exists by onStart, so the width can be set here to make the list
        // span the screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Held by the activity so that its writes outlive this dialog
        val viewModel = ViewModelProvider(requireActivity(), InjectorUtils.provideShowAllTabsViewModelFactory(requireContext()))
            .get(ShowAllTabsViewModel::class.java)
        val recyclerTabs = view.findViewById<RecyclerView>(R.id.recyclerTabs)
        recyclerTabs.layoutManager = LinearLayoutManager(requireContext())
        // When tabs is null, no observer is attached, and the list and count stay empty.
        viewModel.tabs?.observe(viewLifecycleOwner) { tabs ->
            view.findViewById<TextView>(R.id.lblTabCount).text = "Open tabs: ${tabs.size}"
            // tabs.size is captured per emission and becomes the count that closeTab checks.
            // Tapping a row only dismisses here.
            recyclerTabs.adapter = TabsAdapter(tabs, { closeTab(viewModel, tabs.size, it) }, { dismiss() })
        }
        view.findViewById<TextView>(R.id.btnCloseAllTabs).setOnClickListener { closeAllTabs(viewModel) }
        view.findViewById<TextView>(R.id.btnAddTab).setOnClickListener {
            viewModel.insertBlankTab()
            onAllTabCloseListener?.onAddingTab()
            dismiss()
        }
    }

    // Closing the only tab is Close all; closing the shown tab moves the browser to the last open tab
    private fun closeTab(viewModel: ShowAllTabsViewModel, count: Int, tab: Tabs) {
        // With one tab left, closing it runs closeAllTabs instead, so a blank tab replaces it
        // rather than leaving none.
        if (count == 1) return closeAllTabs(viewModel)
        viewModel.removeTab(tab)
        // Only closing the tab HomeFragment currently shows calls onAddingTab. Closing any other
        // tab needs no callback.
        if (tab.id == HomeFragment.homeFragment.currentTab?.id) onAllTabCloseListener?.onAddingTab()
    }

    private fun closeAllTabs(viewModel: ShowAllTabsViewModel) {
        // The blank tab is inserted after the wipe, so it is not removed with the rest.
        viewModel.deleteAllTab()
        viewModel.insertBlankTab()
        onAllTabCloseListener?.allTabClose()
        dismiss()
    }
}
