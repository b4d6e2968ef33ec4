// Stand-in for the Pump download library (com.huxq17.download): a small HTTP download manager.
package com.huxq17.download

import android.os.Handler
import android.os.Looper
import com.huxq17.download.core.DownloadInfo
import com.huxq17.download.core.DownloadInfo.Status
import com.huxq17.download.core.DownloadListener
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object Pump {
    private const val RETRY_DELAY_MS = 500L

    private class Task(val info: DownloadInfo, val listener: DownloadListener?,
                       val force: Boolean, val retry: Int) {
        // The last percent handed to the main thread, and whether that hand-over is still on its way
        var sent = -1
        @Volatile var handing = false
    }

    private class Failure(val code: ErrorCode, val retryable: Boolean) : Exception()

    // Every submitted task, finished and failed ones too, until deleteById drops it.
    private val tasks = CopyOnWriteArrayList<Task>()
    private val executor = Executors.newCachedThreadPool { Thread(it, "pump").apply { isDaemon = true } }
    private var maxRunning = 3
    private var running = 0

    fun newRequest(url: String, filePath: String) = Request(url, filePath)

    fun getDownloadingList(): List<DownloadInfo> = tasks.map { it.info }

    // Drops the tasks with this id; an unfinished one stops and its partial file goes.
    fun deleteById(id: String?) {
        for (task in tasks.filter { it.info.id == id }) {
            tasks.remove(task)
            val finished = task.info.status == Status.FINISHED
            task.info.status = Status.DELETED
            if (!finished) File(task.info.filePath).delete()
        }
    }

    internal fun setMaxRunningTaskNum(num: Int) {
        synchronized(this) { maxRunning = num }
        schedule()
    }

    // Starts waiting tasks, oldest first, while fewer than maxRunning run.
    @Synchronized
    private fun schedule() {
        for (task in tasks) {
            if (running >= maxRunning) return
            if (task.info.status != Status.WAIT) continue
            task.info.status = Status.RUNNING
            running++
            executor.execute {
                try {
                    run(task)
                } finally {
                    synchronized(this) { running-- }
                    schedule()
                }
            }
        }
    }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    private fun run(task: Task) {
        val info = task.info
        val file = File(info.filePath)
        var attempt = 0
        // Without forceReDownload a file already there counts as downloaded
        val present = !task.force && file.length() > 0
        while (!present) {
            try {
                fetch(task, file)
                break
            } catch (f: Failure) {
                if (info.status == Status.DELETED) break
                if (!f.retryable || attempt++ >= task.retry) {
                    info.errorCode = f.code
                    info.status = Status.FAILED
                    post { task.listener?.onFailed() }
                    return
                }
                Thread.sleep(RETRY_DELAY_MS)
            }
        }
        if (info.status == Status.DELETED) {
            file.delete()
            return
        }
        info.status = Status.FINISHED
        handOver(task, file.length(), file.length(), true)
        post { task.listener?.onSuccess() }
    }

    // Sets the numbers on the main thread, where onProgress reads them. One hand-over at a time, so
    // each callback (and what it posts on) sees its own numbers; the last one waits for its turn,
    // others are dropped while one is on its way.
    private fun handOver(task: Task, done: Long, total: Long, last: Boolean = false) {
        val percent = if (last) 100 else if (total > 0) (done * 100 / total).toInt() else 0
        if (percent == task.sent || (!last && task.handing)) return
        while (task.handing) Thread.sleep(5)
        task.sent = percent
        task.handing = true
        post {
            task.info.completedSize = done
            task.info.contentLength = total
            task.info.progress = percent
            task.listener?.onProgress(percent)
            task.handing = false
        }
    }

    // Fetches the url into the file from the start; OkHttp percent-encodes what the url leaves plain (spaces).
    private fun fetch(task: Task, file: File) {
        val info = task.info
        val conn = info.url.toHttpUrl().toUrl().openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            val code = try {
                conn.responseCode
            } catch (e: IOException) {
                throw Failure(ErrorCode.ERROR_NETWORK_UNAVAILABLE, true)
            }
            when {
                code == 404 || code == 410 -> throw Failure(ErrorCode.ERROR_FILE_NOT_FOUND, false)
                code >= 500 -> throw Failure(ErrorCode.ERROR_UNKNOWN_SERVER_ERROR, true)
                code !in 200..299 -> throw Failure(ErrorCode.ERROR_DOWNLOAD_FAILED, false)
            }
            val length = maxOf(conn.contentLengthLong, 0L)
            val dir = file.absoluteFile.parentFile
            dir?.mkdirs()
            if (length > 0 && dir != null && dir.usableSpace < length) {
                throw Failure(ErrorCode.ERROR_USABLE_SPACE_NOT_ENOUGH, false)
            }
            val out = try {
                FileOutputStream(file)
            } catch (e: FileNotFoundException) {
                throw Failure(ErrorCode.ERROR_CREATE_FILE_FAILED, false)
            }
            var done = 0L
            out.use { output ->
                conn.inputStream.use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (info.status != Status.DELETED) {
                        handOver(task, done, length)
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                    }
                }
            }
            if (info.status != Status.DELETED && length > 0 && done < length) {
                throw Failure(ErrorCode.ERROR_DOWNLOAD_FAILED, true)
            }
        } catch (e: IOException) {
            throw Failure(ErrorCode.ERROR_DOWNLOAD_FAILED, true)
        } finally {
            conn.disconnect()
        }
    }

    class Request internal constructor(private val url: String, private val filePath: String) {
        private var id: String? = null
        private var tag: String? = null
        private var force = false
        private var retry = 0
        private var listener: DownloadListener? = null

        // Without it a (non-empty) file already at the path is kept and reported as done.
        fun forceReDownload(force: Boolean) = apply { this.force = force }

        // The stand-in fetches each task over one connection.
        fun threadNum(num: Int) = this

        fun tag(tag: String) = apply { this.tag = tag }

        fun setId(id: String) = apply { this.id = id }

        // Retries network and server errors up to this many times, from the start.
        fun setRetry(times: Int) = apply { retry = times }

        fun listener(listener: DownloadListener) = apply { this.listener = listener }

        // Queues the task; throws IllegalArgumentException when the url is not http(s).
        fun submit() {
            require(url.toHttpUrlOrNull() != null) { "Not an http url: $url" }
            val info = DownloadInfo(id ?: url, url, filePath, tag)
            listener?.downloadInfo = info
            tasks.add(Task(info, listener, force, retry))
            schedule()
        }
    }
}
