/*
 * Shows the browsing history rows through SiteListAdapter, each mapped to a Site keyed by its id
 * as text. It can delete one row or clear all of them. The tap listener sits in the companion,
 * shared by every instance. The adapter is given a lambda that reads it on each call, so a
 * listener set after the view is made is still used.
 */
package com.syvelia.downloader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import com.syvelia.downloader.R
import com.syvelia.downloader.adapters.Site
import com.syvelia.downloader.adapters.SiteListAdapter
import com.syvelia.downloader.interfaces.OnHistoryBookmarkSelect
import com.syvelia.downloader.objects.InjectorUtils
import com.syvelia.downloader.viewmodels.HistoryViewModel
import kotlinx.coroutines.launch

//visited sites, newest first
class HistoryFragment : Fragment() {

    /**
     * Made lazily on first access, which is in onViewCreated, so requireContext is valid there.
     */
    private val viewModel: HistoryViewModel by viewModels {
        InjectorUtils.provideHistoryViewModelFactory(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_history_bookmark, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // HistoryDao deletes one row by its id
        val adapter = SiteListAdapter(requireActivity(), { onHistoryBookmarkSelect }) {
            // Runs in the view model's scope, so the delete can finish after the view is gone. The
            // list then updates through the observer.
            viewModel.viewModelScope.launch { viewModel.deleteHistory(it) }
        }
        view.findViewById<RecyclerView>(R.id.recyclerSites).adapter = adapter
        // Each emission replaces the adapter's whole list.
        viewModel.historyList.observe(viewLifecycleOwner, Observer { history ->
            adapter.sites = history.map { Site(it.id.toString(), it.icon, it.title, it.siteUrl) }
        })
        view.findViewById<TextView>(R.id.lblClearAll).setOnClickListener {
            // No confirmation is asked here. The emptied list arrives through the observer.
            viewModel.viewModelScope.launch { viewModel.deleteFullHistory() }
        }
    }

    companion object {
        /**
         * Static, so it outlives any one fragment; it stays null until setOnHistoryBookmarkSelect
         * is called.
         */
        private var onHistoryBookmarkSelect: OnHistoryBookmarkSelect? = null

        fun setOnHistoryBookmarkSelect(listener: OnHistoryBookmarkSelect) {
            onHistoryBookmarkSelect = listener
        }
    }
}
