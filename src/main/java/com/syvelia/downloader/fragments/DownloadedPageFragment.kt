/*
 * Base of the three Downloads pages. Each subclass passes its page index and builds its own
 * adapter. onViewCreated gets a DownloadsViewModel, sets up the list, and on each change to the
 * downloads keeps only the rows that DownloadFragment.pageOf puts on this page. The empty label
 * shows when none are left.
 */
package com.syvelia.downloader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvelia.downloader.R
import com.syvelia.downloader.adapters.DownloadedAdapter
import com.syvelia.downloader.objects.InjectorUtils
import com.syvelia.downloader.viewmodels.DownloadsViewModel

// One page of the Downloads tab: the Downloads rows whose file belongs to this page
abstract class DownloadedPageFragment(private val page: Int) : Fragment() {

    abstract fun makeAdapter(viewModel: DownloadsViewModel): DownloadedAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_downloaded_page, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so each page has its own view model instance.
        val viewModel = ViewModelProvider(this, InjectorUtils.provideDownloadsViewModelFactory(requireContext()))
            .get(DownloadsViewModel::class.java)
        // Called once per view. The fragment is attached here, so requireContext is usable inside
        // makeAdapter.
        val adapter = makeAdapter(viewModel)
        view.findViewById<RecyclerView>(R.id.recyclerDownloaded).apply {
            layoutManager = LinearLayoutManager(requireContext())
            this.adapter = adapter
        }
        val lblNoDownloads = view.findViewById<TextView>(R.id.lblNoDownloads)
        // Tied to viewLifecycleOwner, so the observer ends with the view, and a rebuilt view does
        // not stack observers.
        viewModel.downloadsList.observe(viewLifecycleOwner, Observer { list ->
            adapter.list = list.filter { DownloadFragment.pageOf(it.downloadLocation) == page }
            // Read after the assignment, so it reflects the filtered list.
            lblNoDownloads.visibility = if (adapter.list.isEmpty()) View.VISIBLE else View.GONE
        })
    }
}
