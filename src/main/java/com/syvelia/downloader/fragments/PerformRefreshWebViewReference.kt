/*
 * Exposes the webView property of a bound HomeFragment as a mutable, reflectable property
 * reference. The owner and signature describe that property's getter; get reads the field and set
 * writes it, throwing if the value is not a WebView.
 */
package com.syvelia.downloader.fragments

import android.webkit.WebView
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class PerformRefreshWebViewReference(receiver: HomeFragment?) :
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
