/*
 * Handles a HomeFragment WebView's page events and full-screen video. Progress events copy the
 * loaded URL into the address field and the current tab. Icon and title events store data on the
 * tab and save the tab and history through background coroutines. A new title also clears the
 * video details found on the last page. The four m-fields carry the shown view, its callback, the
 * saved UI flags and the saved orientation from onShowCustomView to onHideCustomView, so a hide
 * needs a show to have run first.
 */
package com.syvelia.downloader.fragments

import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.syvelia.downloader.R
import com.syvelia.downloader.app.DownloaderPro
import com.syvelia.downloader.data.AppDatabase
import com.syvelia.downloader.data.History
import com.syvelia.downloader.data.HistoryRepo
import com.syvelia.downloader.data.TabsRepo
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.syvelia.downloader.helpers.toByteArray
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class CustomWebChromeClient(private val fragment: HomeFragment) : WebChromeClient() {
    var mCustomView: View? = null
    var mCustomViewCallback: CustomViewCallback? = null
    var mOriginalSystemUiVisibility: Int? = null
    /**
     * Null means the view was shown without changing orientation, and onHideCustomView uses that
     * to leave orientation alone.
     */
    var mOriginalOrientation: Int? = null
    override fun getDefaultVideoPoster(): Bitmap {
        // A new ARGB_8888 bitmap starts fully transparent, so the poster drawn before playback is
        // a blank 50x50 square.
        return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // Progress can arrive after the fragment is detached, and requireView would throw then, so
        // the whole update is skipped.
        if (!fragment.isAdded) return
        val editText: EditText = fragment.requireView().findViewById(R.id.txtSiteUrl)
        editText.setText(fragment.webView.url)
        fragment.currentTab?.siteUrl = fragment.webView.url

        // Every progress event puts the refresh image and its tag back, whatever the button showed
        // before.
        fragment.requireView().findViewById<ImageView>(R.id.imgRefresh)
            .setImageResource(R.drawable.home_refresh)
        fragment.requireView().findViewById<ImageView>(R.id.imgRefresh).tag =
            "image_of_refresh"
        // The bar shows the raw percentage while loading and drops to 0 on completion: 45 shows
        // 45, but 100 shows an empty bar.
        fragment.requireView().findViewById<ProgressBar>(R.id.progressLoading).progress =
            if (newProgress == 100) 0 else newProgress
    }

    override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
        // The bitmap is kept on the tab as bytes, and a null icon clears the stored one.
        fragment.currentTab?.icon = if (icon != null) icon.toByteArray() else null
        // requireContext throws IllegalStateException on a detached fragment; the catch then skips
        // only the history update, and the tab is still saved below.
        try {
            val historyRepo =
                HistoryRepo.getInstance(AppDatabase.getInstance(fragment.requireContext()).historyDao())
            // Read here, on the UI thread, for the page this icon belongs to
            val url = fragment.webView.url
            val tabIcon = fragment.currentTab?.icon
            // GlobalScope runs the write off the UI thread and is not tied to the fragment's
            // lifecycle.
            GlobalScope.launch {
                historyRepo.updateTabIcon(url, tabIcon)
            }

        } catch (e: IllegalStateException) {
            Log.e(fragment.TAG, "onReceivedIcon: ", e)
        }
        // The tab keeps its new icon
        val tab = fragment.currentTab
        // The application instance supplies the database here, so saving the tab works even when
        // the fragment is detached.
        val tabsRepo = TabsRepo.getInstance(AppDatabase.getInstance(DownloaderPro.mInstance).tabsDao())
        GlobalScope.launch {
            tab?.let { tabsRepo.updateTabData(it) }
        }
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        // The tab takes the WebView's title, while the history entry below uses the title
        // argument.
        fragment.currentTab?.title = view?.title
        // The visited page goes into history unless incognito is on, and the current tab is saved
        val tab = fragment.currentTab
        // The entry is built before launching, so it holds the icon and URL current on the UI
        // thread.
        val history = History(null, tab?.icon, title, fragment.webView.url, null)
        // A null setting counts as incognito off, so history is still recorded.
        val recordHistory = fragment.setting?.incognitoOn != true
        val database = AppDatabase.getInstance(DownloaderPro.mInstance)
        GlobalScope.launch {
            if (recordHistory) HistoryRepo.getInstance(database.historyDao()).insert(history)
            tab?.let { TabsRepo.getInstance(database.tabsDao()).updateTabData(it) }
        }

        // Pages whose URL has the ".aajtak." marker keep their detected video details; all others
        // clear them.
        if (!fragment.webView.url!!.contains(".aajtak.")) {
            fragment.vimeoVideo = null
            fragment.m3U8VideoDetails = null
            // View changes must run on Main, and isAdded is checked inside because the fragment
            // can detach before the coroutine starts.
            GlobalScope.launch(Dispatchers.Main) {
                // Back to the idle colour until something is spotted on the new page
                if (fragment.isAdded) {
                    fragment.requireView().findViewById<FloatingActionButton>(R.id.fabDownload).backgroundTintList =
                        ColorStateList.valueOf(ContextCompat.getColor(fragment.requireContext(), R.color.colorBadgeText))
                }
            }
        }
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // A show request while a view is already up hides the current view instead of showing the
        // new one, and the new view's callback is told it is hidden.
        if (mCustomView != null) {
            onHideCustomView()
            callback?.onCustomViewHidden()
            return
        }
        // For these two hosts the view goes full screen without forcing landscape, and
        // mOriginalOrientation is set to null to record that.
        if (fragment.currentTab?.siteUrl?.contains("instagram.com") == true || fragment.currentTab?.siteUrl?.contains(
                "facebook.com"
            ) == true
        ) {
            mCustomView = view
            // The current flags are saved before the immersive flags below overwrite them, so
            // onHideCustomView can put them back.
            mOriginalSystemUiVisibility = fragment.activity?.window?.decorView?.systemUiVisibility
            mOriginalOrientation = null

            mCustomViewCallback = callback

            (fragment.activity?.window?.decorView as? FrameLayout)?.addView(
                mCustomView,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            )

            // These flags lay content under the system bars and hide the status and navigation
            // bars, and IMMERSIVE keeps them hidden while the user touches the screen.
            fragment.activity?.window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE
            return
        }
        mCustomView = view
        mOriginalSystemUiVisibility = fragment.activity?.window?.decorView?.systemUiVisibility
        // The orientation is saved before landscape is forced, so onHideCustomView can restore it.
        mOriginalOrientation = fragment.activity?.requestedOrientation
        mCustomViewCallback = callback
        fragment.activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        (fragment.activity?.window?.decorView as? FrameLayout)?.addView(
            mCustomView,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        fragment.activity?.window?.decorView?.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE
    }

    /**
     * Picks the same branch as onShowCustomView from the orientation it saved, so orientation is
     * restored only where it was changed. The callback is notified after the view is removed and
     * the flags are restored.
     */
    override fun onHideCustomView() {
        if (mOriginalOrientation == null) {
            (fragment.activity?.window?.decorView as? FrameLayout)?.removeView(mCustomView)
            mCustomView = null
            fragment.activity?.window?.decorView?.systemUiVisibility =
                mOriginalSystemUiVisibility!!
            mCustomViewCallback?.onCustomViewHidden()
            mCustomViewCallback = null
            return
        }
        (fragment.activity?.window?.decorView as? FrameLayout)?.removeView(mCustomView)
        mCustomView = null
        fragment.activity?.window?.decorView?.systemUiVisibility = mOriginalSystemUiVisibility!!
        fragment.activity?.requestedOrientation = mOriginalOrientation!!
        mCustomViewCallback?.onCustomViewHidden()
        mCustomViewCallback = null
    }
}
