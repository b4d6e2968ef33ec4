package com.syvelia.downloader.fragments

import com.syvelia.downloader.helpers.SharedPrefHelper

/**
 * Builds a new SharedPrefHelper on every call and never caches one.
 */
internal object SharedPrefHelperFactory : Function0<SharedPrefHelper> {
    override fun invoke(): SharedPrefHelper {
        return SharedPrefHelper()
    }
}
