/*
 * Binds Pump tasks to rows and makes each task point, through extraData, at the holder showing it,
 * which is how outside code reaches the row. bind moves that pointer as rows are recycled.
 * removeFromList drops a task from the list the activity passed in and calls onEmpty once the list
 * runs out.
 */
package com.syvelia.downloader.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.huxq17.download.core.DownloadInfo
import com.syvelia.downloader.R
import java.io.File

// Rows of the running downloads: name, progress and status. PumpHelper updates a row through the
// view holder it finds in the task's extraData.
class DownloadingTaskAdapter(private val tasks: MutableList<DownloadInfo>, private val onEmpty: () -> Unit) :
    RecyclerView.Adapter<DownloadingTaskAdapter.DownloadingTaskViewHolder>() {

    /**
     * Inner, so a holder can edit the adapter's tasks and call notifyItemRemoved.
     */
    inner class DownloadingTaskViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val lblTaskName = view.findViewById<TextView>(R.id.lblTaskName)
        private val progressTask = view.findViewById<ProgressBar>(R.id.progressTask)
        private val lblTaskStatus = view.findViewById<TextView>(R.id.lblTaskStatus)
        private val lblTaskSize = view.findViewById<TextView>(R.id.lblTaskSize)
        /**
         * The task this holder last bound; used to clear only a pointer that still names this
         * holder.
         */
        private var shown: DownloadInfo? = null

        fun bind(downloadInfo: DownloadInfo) {
            // A recycled row stops taking the updates of the task it showed before
            if (shown !== downloadInfo && shown?.extraData === this) shown?.extraData = null
            shown = downloadInfo
            // The task is claimed last, so if two rows ever bind the same task, the newest one
            // receives its updates.
            downloadInfo.extraData = this
            lblTaskName.text = File(downloadInfo.filePath).name
            progressTask.progress = downloadInfo.progress
            // PAUSING also reads Paused; any status not listed reads Fail.
            lblTaskStatus.text = when (downloadInfo.status) {
                DownloadInfo.Status.RUNNING -> "Downloading"
                DownloadInfo.Status.WAIT -> "Waiting"
                DownloadInfo.Status.PAUSED, DownloadInfo.Status.PAUSING -> "Paused"
                DownloadInfo.Status.FINISHED -> "Completed"
                else -> "Fail"
            }
            // Bytes are divided by 1024 twice, e.g. 5242880 of 10485760 bytes reads "5.00 MB /
            // 10.00 MB".
            lblTaskSize.text = "%.2f MB / %.2f MB".format(
                downloadInfo.completedSize.toDouble() / 1024 / 1024,
                downloadInfo.contentLength.toDouble() / 1024 / 1024
            )
        }

        fun removeFromList(downloadInfo: DownloadInfo) {
            downloadInfo.extraData = null
            // Looked up by id, not by position, since earlier removals shift positions; a task
            // that is not found only has its pointer cleared.
            val index = tasks.indexOfFirst { it.id == downloadInfo.id }
            if (index < 0) return
            tasks.removeAt(index)
            notifyItemRemoved(index)
            if (tasks.isEmpty()) onEmpty()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = DownloadingTaskViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_downloading_task, parent, false)
    )

    override fun getItemCount() = tasks.size

    override fun onBindViewHolder(holder: DownloadingTaskViewHolder, position: Int) = holder.bind(tasks[position])
}
