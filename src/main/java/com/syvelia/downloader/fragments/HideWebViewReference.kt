/*
 * Returns a bound property reference to the given fragment's webView field.
 */
package com.syvelia.downloader.fragments

internal fun hideWebViewReference(fragment: HomeFragment) = fragment::webView
