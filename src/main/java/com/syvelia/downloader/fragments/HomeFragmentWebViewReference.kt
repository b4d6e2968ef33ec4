/*
 * Exposes HomeFragment's webView as a bound mutable property reference. Its get and set read and
 * write the property on the fragment passed as the receiver.
 */
package com.syvelia.downloader.fragments

import android.webkit.WebView
import kotlin.jvm.internal.MutablePropertyReference0Impl

class HomeFragmentWebViewReference(fragment: HomeFragment):MutablePropertyReference0Impl(fragment,HomeFragment::class.java,"webView","getWebView()Landroid/webkit/WebView;",0)
{
        override fun get(): Any? {
            return (this.receiver as HomeFragment).webView
        }

        override fun set(value: Any?) {
                (this.receiver as HomeFragment).webView = (value as WebView)
            }


}
