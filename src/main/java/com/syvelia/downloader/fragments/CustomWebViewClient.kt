/*
 * Handles navigation and resource events for a HomeFragment's WebView. For each loaded resource,
 * it either shows a restriction dialog once on the restricted media hosts or hands the page URL
 * and the resource URL to the fragment's video parsers. A few hosts also switch the WebView to a
 * fixed user-agent string. When ad blocking is on, request URLs that look like ads are checked
 * against MainActivity.browserManager and get an empty response on a match. A dead renderer is
 * taken off the screen and destroyed.
 */
package com.syvelia.downloader.fragments

import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import com.syvelia.downloader.MainActivity
import com.syvelia.downloader.dialogs.YoutubeRestrictionDialog

internal class CustomWebViewClient(private val fragment: HomeFragment) : WebViewClient() {
    /**
     * The platform calls onRenderProcessGone only on API 26 and later.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?
    ): Boolean {
        Log.e(
            fragment.TAG,
            "onRenderProcessGone: $detail\n 39472384hfsdfsh===>>  ${detail?.didCrash()}"
        )
        // Returning true keeps the app process alive when the renderer dies. The affected WebView
        // can no longer be used, so it leaves the screen and is destroyed; the next page opened
        // gets a new one.
        (view?.parent as? ViewGroup)?.removeView(view)
        view?.destroy()
        return true
    }

    override fun onPageStarted(
        view: WebView?,
        url: String?,
        favicon: Bitmap?,
    ) {
        if (!fragment.isAdded) return
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        // Restricted hosts are matched by substring on the page URL, not on the resource URL.
        if (view?.url != null && (view.url!!.contains(
                ".youtube.com"
            ) || view.url!!.contains("gaana.com") || view.url!!.contains("soundcloud.com") || view.url!!.contains(
                "www.spotify.com"
            ))
        ) {
            // On restricted sites only offer the restriction dialog, once, for YouTube
            if (!fragment.isOneTimeYoutubeBlockDialogShown && view.url?.contains(
                    ".youtube.com"
                ) == true
            ) {
                // The flag is set before showing, so the many resource loads that follow on the
                // same page don't open more dialogs.
                fragment.isOneTimeYoutubeBlockDialogShown = true
                val youtubeRestrictionDialog = YoutubeRestrictionDialog()
                youtubeRestrictionDialog.setOnOtherSiteSelect(object :
                    YoutubeRestrictionDialog.OnOtherSiteSelect {
                    override fun onSiteSelect() {
                        // Picking another site sends the fragment to its home page.
                        fragment.setHomePage()
                    }
                })
                youtubeRestrictionDialog.show(
                    fragment.childFragmentManager,
                    youtubeRestrictionDialog.javaClass.simpleName
                )
            }
        } else {
            // This runs on every resource load, so the same page URL is parsed many times per
            // page.
            if (fragment.webView.url != null) {
                fragment.parseVideoFromWebViewUrl(fragment.webView.url!!)
            }
            if (fragment.webView.url != null && url != null) {
                // The resource URL is parsed separately, because a video can be a sub-resource of
                // a page whose own URL shows nothing.
                fragment.parseVideoFromInsideLink(url)
                if (url.contains("techcrunch.com") || url.contains("instagram.com") || url.contains(
                        "www.viddsee.com"
                    )
                ) {
                    val settings: WebSettings = fragment.webView.settings
                    // Checking first means the agent is assigned only once, not again on every
                    // later resource load.
                    if (settings.userAgentString != "Mozilla/5.0 (Linux; Android 4.4; sdk Build/KRT16L) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36") {
                        settings.userAgentString =
                            "Mozilla/5.0 (Linux; Android 4.4; sdk Build/KRT16L) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36"
                    }
                }
            }
        }
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // The else branch also runs on newer APIs when the fragment has no context, handing the
        // URL to the older overload, which checks context again and falls through to super.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && fragment.context != null) {
            if (fragment.setting?.isBlockAds == true) {
                // Only URLs with ad-like patterns are checked against the ad list
                if (request!!.url.toString().contains("ad") ||
                    request.url.toString().contains("banner") ||
                    request.url.toString().contains("pop")
                ) {
                    if (MainActivity.browserManager.checkUrlIfAds(request.url.toString())) {
                        // A response with null MIME type, encoding and data gives the WebView
                        // nothing for this request, so the blocked resource never loads.
                        return WebResourceResponse(null, null, null)
                    }
                }
            }
        } else {
            return shouldInterceptRequest(view, request!!.url.toString())
        }
        // Returning null lets the WebView fetch the resource normally.
        return null
    }

    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        // This runs on devices before API 21, and also when reached from the newer overload.
        if (fragment.context != null && fragment.setting?.isBlockAds == true) {
            // Only URLs with ad-like patterns are checked against the ad list
            if (url!!.contains("ad") ||
                url.contains("banner") ||
                url.contains("pop")
            ) {
                if (MainActivity.browserManager.checkUrlIfAds(url)) {
                    return WebResourceResponse(null, null, null)
                }
            }
        }
        // Anything not blocked goes to the default handling.
        return super.shouldInterceptRequest(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Returning false makes the WebView load every navigation itself instead of handing it to
        // another app.
        return false
    }
}
