package com.syvelia.downloader.fragments

import android.webkit.WebView
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Reference to HomeFragment.webView; owner, name and signature describe it for reflection, while
 * get and set call the property directly.
 */
internal class ShowWebViewAccordTabWebViewReference(receiver: HomeFragment?) :
    MutablePropertyReference0(receiver) {
    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(HomeFragment::class.java)
    }

    override val name: String
        get() = "webView"

    override fun getSignature(): String {
        return "getWebView()Landroid/webkit/WebView;"
    }

    override fun get(): Any? {
        return (receiver as HomeFragment).webView
    }

    override fun set(value: Any?) {
        (receiver as HomeFragment).webView = value as WebView
    }
}
