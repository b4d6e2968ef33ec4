/*
 * Shows one page of an intro sequence: newInstance stores a page index in the arguments, onCreate
 * reads it back, and onCreateView inflates the matching layout and tags the root view with that
 * index.
 */
package com.syvelia.downloader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.syvelia.downloader.R

class IntroFragment : Fragment() {
    private var page = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page = arguments?.getInt("page") ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Indexes 0 to 3 map to the four intro layouts; any other value, such as 7 or -1, falls
        // back to the first.
        val resId: Int = when (page) {
            0 -> R.layout.layout_intro_one
            1 -> R.layout.layout_intro_two
            2 -> R.layout.layout_intro_three
            3 -> R.layout.layout_intro_four
            else -> R.layout.layout_intro_one
        }

        val layout = inflater.inflate(resId, container, false)
        layout.tag = page
        return layout

    }

    companion object {
        fun newInstance(page: Int) : IntroFragment {
            val fragment = IntroFragment()
            val args = Bundle()
            args.putInt("page", page)
            fragment.arguments = args
            return fragment
        }
    }
}
