package com.syvelia.downloader.fragments

import android.webkit.WebView
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Bound reference to HomeFragment.webView; get reads the fragment's current value, so a replaced
 * WebView is seen on the next read.
 */
internal class ShowDownloadButtonWebViewReference(receiver: HomeFragment?) :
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

    /**
     * Casts to a non-null WebView, so set(null) throws instead of clearing the property.
     */
    override fun set(value: Any?) {
        (receiver as HomeFragment).webView = value as WebView
    }
}
