// Stand-in for the Pump download library (com.huxq17.download): callbacks of one task, on the main thread.
package com.huxq17.download.core

abstract class DownloadListener {
    // The task this listener was submitted with.
    lateinit var downloadInfo: DownloadInfo

    open fun onProgress(progress: Int) {}
    open fun onSuccess() {}
    open fun onFailed() {}
}
