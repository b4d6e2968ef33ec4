// Stand-in for the Pump download library (com.huxq17.download): the state of one download task.
package com.huxq17.download.core

import com.huxq17.download.ErrorCode

class DownloadInfo(val id: String, val url: String, val filePath: String, val tag: String?) {
    enum class Status { WAIT, RUNNING, PAUSING, PAUSED, STOPPED, FINISHED, FAILED, DELETED }

    @Volatile var status = Status.WAIT
    @Volatile var progress = 0
    @Volatile var completedSize = 0L
    @Volatile var contentLength = 0L
    val createTime = System.currentTimeMillis()
    // Set before onFailed is called.
    lateinit var errorCode: ErrorCode
    // Whatever the app attaches to the task (a view holder showing it).
    var extraData: Any? = null
}
