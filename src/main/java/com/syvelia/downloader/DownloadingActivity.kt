/*
 * Lists Pump's unfinished downloads. The task list is fetched once and handed to the adapter,
 * whose rows record themselves in each task's extraData. The empty label shows when the list
 * starts empty or when the adapter reports that its last task was removed. onDestroy clears those
 * records.
 */
package com.syvelia.downloader

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.huxq17.download.Pump
import com.huxq17.download.core.DownloadInfo
import com.syvelia.downloader.adapters.DownloadingTaskAdapter

// The downloads still running in Pump, each row kept up to date by PumpHelper
class DownloadingActivity : AppCompatActivity() {

    /**
     * A copy taken on first use: tasks started while the screen is open are not added to it.
     */
    private val tasks by lazy {
        Pump.getDownloadingList().filter { it.status != DownloadInfo.Status.FINISHED }.toMutableList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloading)
        findViewById<ImageView>(R.id.imgBack).setOnClickListener { onBackPressed() }
        val lblNoTask = findViewById<TextView>(R.id.lblNoTask)
        lblNoTask.visibility = if (tasks.isEmpty()) View.VISIBLE else View.GONE
        findViewById<RecyclerView>(R.id.recyclerDownloadingTasks).apply {
            layoutManager = LinearLayoutManager(this@DownloadingActivity)
            // The callback runs when the adapter removes its last task.
            adapter = DownloadingTaskAdapter(tasks) { lblNoTask.visibility = View.VISIBLE }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The rows go with the screen, so PumpHelper stops updating them
        tasks.forEach { if (it.extraData is DownloadingTaskAdapter.DownloadingTaskViewHolder) it.extraData = null }
    }
}
