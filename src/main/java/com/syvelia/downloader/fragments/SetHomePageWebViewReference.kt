/*
 * Binds to one HomeFragment and gives read and write access to its webView through the
 * property-reference interface. get returns the fragment's current WebView; set casts the value to
 * WebView first, so null or another type throws.
 */
package com.syvelia.downloader.fragments

import android.webkit.WebView
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class SetHomePageWebViewReference(receiver: HomeFragment?) :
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
