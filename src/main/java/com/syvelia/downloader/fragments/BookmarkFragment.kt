/*
 * Lists the bookmarks from BookmarkViewModel through a SiteListAdapter and lets the user delete
 * one or all of them. The adapter's sites are replaced on every emission of the bookmark LiveData.
 * Deletions made here therefore appear through the observer, not by editing the list directly.
 * Selecting a site goes to the listener held in the companion object, which
 * setOnHistoryBookmarkSelect fills and every instance shares.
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
import com.syvelia.downloader.viewmodels.BookmarkViewModel
import kotlinx.coroutines.launch

//bookmarked sites, newest first
class BookmarkFragment : Fragment() {

    /**
     * The view model is built on first use with the factory from InjectorUtils and is scoped to
     * this fragment.
     */
    private val viewModel: BookmarkViewModel by viewModels {
        InjectorUtils.provideBookmarkViewModelFactory(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_history_bookmark, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener is passed as a lambda rather than a value, so each call reads whatever the
        // companion field holds at that moment.
        val adapter = SiteListAdapter(requireActivity(), { onHistoryBookmarkSelect }) {
            // Deletes run in the view model's scope, so they are not tied to this fragment's view
            // lifecycle.
            viewModel.viewModelScope.launch { viewModel.delete(it) }
        }
        view.findViewById<RecyclerView>(R.id.recyclerSites).adapter = adapter
        // Each bookmark becomes a Site, with siteUrl passed twice: once as its string and once as
        // is.
        viewModel.bookMarkList.observe(viewLifecycleOwner, Observer { bookmarks ->
            adapter.sites = bookmarks.map { Site(it.siteUrl.toString(), it.icon, it.title, it.siteUrl) }
        })
        view.findViewById<TextView>(R.id.lblClearAll).setOnClickListener {
            viewModel.viewModelScope.launch { viewModel.deleteAllBookmark() }
        }
    }

    companion object {
        /**
         * Lives in the companion object, so it outlives any one fragment and is shared by all
         * instances.
         */
        private var onHistoryBookmarkSelect: OnHistoryBookmarkSelect? = null

        fun setOnHistoryBookmarkSelect(listener: OnHistoryBookmarkSelect) {
            onHistoryBookmarkSelect = listener
        }
    }
}
