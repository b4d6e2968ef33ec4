/*
 * Downloads the chosen resolution of a video with the Pump library and reports progress through
 * notifications, toasts and counters on the home screen and bottom navigation. newDownload stores
 * the video and its link. getDownloadLocation picks a folder from the saved settings on an IO
 * coroutine and makes a file name that is not yet taken. startDownload then submits the request
 * with a listener. The listener's callbacks update the task view holder kept in extraData, the
 * progress notification, the running-task label and, on success, the downloads table and the
 * completed badge. One instance is shared through getInstance, so the counters, lastDownloadFile
 * and badge keep their values between downloads.
 */
package com.syvelia.downloader.downloadinghelper

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RemoteViews
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.syvelia.downloader.DownloadingActivity
import com.syvelia.downloader.MainActivity
import com.syvelia.downloader.R
import com.syvelia.downloader.adapters.DownloadingTaskAdapter
import com.syvelia.downloader.data.AppDatabase
import com.syvelia.downloader.data.Downloads
import com.syvelia.downloader.data.DownloadsRepo
import com.syvelia.downloader.data.SettingRepo
import com.syvelia.downloader.fragments.HomeFragment
import com.syvelia.downloader.model.DownloadVideoData
import com.syvelia.downloader.workers.GlobalVariables
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.huxq17.download.ErrorCode
import com.huxq17.download.Pump
import com.huxq17.download.core.DownloadInfo
import com.huxq17.download.core.DownloadListener
import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The private constructor leaves getInstance as the only way in. The context given on the first
 * call is kept for toasts, notifications and inflating views.
 */
class PumpHelper private constructor(private val context: Context) {
    private val TAG: String? = PumpHelper::class.java.simpleName
    private var settingRepo: SettingRepo = SettingRepo.getInstance(
            AppDatabase.getInstance(context).settingDao())
    /**
     * Receives one Downloads row for each completed file, written from the onSuccess callback.
     */
    internal val downloadRepo: DownloadsRepo = DownloadsRepo.getInstance(AppDatabase.getInstance(context).downloadsDao())
    private lateinit var videoLink: String
    private lateinit var vimeoVideo: DownloadVideoData
    private var actualLink:String? = null
    /**
     * Number of running tasks shown on lblDownloadingTask. It rises after each submit and falls on
     * each success or failure. decreaseDownloadNumber clamps it at 0, and showDownloadBadge
     * recomputes it from Pump's list.
     */
    private var downloadingTaskNumber:Int = 0
    /**
     * Completions since removeBadgeDownloadCompleteBadge last reset it. The badge shows "9+" once
     * it passes 9.
     */
    private var downloadedTaskNumber:Int = 0
    /**
     * The badge view last added to the download tab, kept so the next completion can remove it
     * before adding a new one.
     */
    internal lateinit var badge:View
    /**
     * Path of the last file counted as completed, so a second onSuccess for the same path does not
     * count it twice. It is empty until the first completion and is cleared by
     * removeBadgeDownloadCompleteBadge.
     */
    internal var lastDownloadFile:String = ""

    companion object {
        const val NOTIFICATION_ID = 1010
        @Volatile
        private var instance: PumpHelper? = null
        /**
         * Double-checked locking: the fast path reads the volatile field without a lock, and the
         * check is repeated inside synchronized so two threads racing on the first call build only
         * one instance.
         */
        fun getInstance(context: Context): PumpHelper {
            val i = instance
            if (i != null) {
                return i
            }
            return instance
                    ?: synchronized(this) {
                        instance ?: PumpHelper(context).also { instance = it }
                    }
        }
    }
    fun newDownload(vimeoVideo: DownloadVideoData,actualLink:String?) {
        Log.e(TAG, "newDownload: actual link => $actualLink")
        // The !! throws when videoResolution is null, and an empty list starts nothing.
        // selectedResolution must be a valid index into the list, and the chosen entry's videoLink
        // must not be null.
        if (vimeoVideo.videoResolution!!.size > 0) {
            Log.e(TAG, "newDownload: inside if ")
            // getDownloadLocation reads these fields before its IO coroutine starts, so a second
            // call before then leaves the first download as it was.
            this.vimeoVideo = vimeoVideo
            this.videoLink = vimeoVideo.videoResolution!![vimeoVideo.selectedResolution].videoLink!!
            this.actualLink = actualLink
            getDownloadLocation(actualLink)
        }
    }
    private fun startDownload(file: File, actualLink: String?, videoLink: String, tag: String) {
        // A random id, so no two tasks share one whatever leaves Pump's list.
        val id = getId()
        Log.e(TAG, "startDownload: link is $actualLink")
        try {
            // Settings passed to the request: forced re-download, 3 threads, the thumbnail/link
            // tag, the random id and 20 retries. An IllegalArgumentException from building or
            // submitting is treated as an invalid url: the counter is left unchanged and a toast
            // is shown.
            Pump.newRequest(videoLink, file.absolutePath)
                    .forceReDownload(true)
                    .threadNum(3)
                    .tag(tag)
                    .setId(id.toString())
                    .setRetry(20)
                    .listener(object : DownloadListener() {
                        override fun onSuccess() {
                            println("OnSuccss")
                            // The running count falls before anything else, even if a later step
                            // of this callback fails.
                            decreaseDownloadNumber()
                            // The row stores the name without extension, the source link, the full
                            // path and Pump's task id, which is the random id set above.
                            val completeFileName = File(downloadInfo.filePath).nameWithoutExtension
                            val downloads = Downloads(null, actualLink, downloadInfo.filePath,
                                    completeFileName, downloadInfo.id)
                            // The insert runs on its own GlobalScope coroutine, so the callback
                            // does not wait for the database.
                            GlobalScope.launch {
                                downloadRepo.insertDownload(downloads = downloads)
                            }
                            // Update the completed badge once per finished file.
                            CoroutineScope(Dispatchers.Main).launch {
                                if(lastDownloadFile != downloadInfo.filePath){
                                   lastDownloadFile = downloadInfo.filePath
                                   showBadgeDownloadCompleteBadge()
                                   // The folder scan and deletion run here on the main thread,
                                   // once per distinct completed path.
                                   removeAllHiddenFolder(downloadInfo.filePath)
                                }
                                // extraData holds a view holder only when a list item has bound
                                // one. The as? cast gives null otherwise, and the removal is
                                // skipped.
                                val bindingTaskView = (downloadInfo.extraData as? DownloadingTaskAdapter.DownloadingTaskViewHolder)
                                bindingTaskView?.removeFromList(downloadInfo = downloadInfo)
                            }
                        }

                        override fun onFailed() {
                            println("on fail ${downloadInfo.errorCode}")
                            CoroutineScope(Dispatchers.Main).launch {
                                decreaseDownloadNumber()
                                showErrorMessage(downloadInfo.errorCode)
                                // Drops the failed task from Pump by id, then cancels its progress
                                // notification. It uses the same createTime-derived id that
                                // showDownloadingNotification posted under.
                                Pump.deleteById(downloadInfo.id)
                                getNotificationManager().cancel(downloadInfo.createTime.toInt())
                            }
                        }

                        override fun onProgress(progress: Int) {
                            println("on progress $progress")
                            CoroutineScope(Dispatchers.Main).launch {
                                (downloadInfo.extraData as? DownloadingTaskAdapter.DownloadingTaskViewHolder)?.bind(downloadInfo)
                                // A task whose status is DELETED gets no notification, so a late
                                // progress callback does not post one for a removed task.
                                if(downloadInfo.status != DownloadInfo.Status.DELETED){
                                    showNotification(downloadInfo)
                                }
                            }
                        }
                    }).submit()
            // Reached only when building and submitting did not throw, so a rejected url never
            // raises the count.
            increaseDownloadNumber()
            CoroutineScope(Dispatchers.Main).launch {
                Toast.makeText(context,"Download Started",Toast.LENGTH_SHORT).show()
            }
        }catch (e:IllegalArgumentException){
            CoroutineScope(Dispatchers.Main).launch {
                Toast.makeText(context,"Url not valid",Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun getId(): String {
        return UUID.randomUUID().toString()

    }

    private fun getDownloadLocation(actualLink:String?) {
        Log.e(TAG, "getDownloadLocation: is called")
        // Keeps only ASCII letters and digits. For example, "My Video #1!" becomes "MyVideo1", and
        // a title made only of symbols leaves the extension alone as the file name.
        val title = vimeoVideo.videoTitle.toString().replace("[^A-Za-z0-9]".toRegex(),"")
        val fileName = title + vimeoVideo.extension
        val videoLink = this.videoLink
        // getTag reads the actualLink field set by newDownload, not this method's parameter.
        val tag = getTag()
        CoroutineScope(Dispatchers.IO).launch {
            // The settings are read on the IO thread. When they are null, nothing starts and no
            // message is shown.
            val settings = settingRepo.setting
            if (settings != null) {
                Log.e(TAG, "onChanged: called")
                // While GlobalVariables.settingsUpdated is true, the download is dropped without
                // any message to the user.
                if (GlobalVariables.settingsUpdated) {
                    Log.e(TAG, "onChanged: returning....")
                    return@launch
                }
                // Comparing with true makes a null isPrivateFolder choose the normal download
                // folder.
                val file:File = if(settings.isPrivateFolder == true){
                    val privateDownloadLocation = settings.privateDownloadLocation ?: "/storage/emulated/0/DownloaderPro/Downloads/.private"
                    File(privateDownloadLocation)
                }else{
                    val downloadLocation = settings.downloadLocation ?: "/storage/emulated/0/DownloaderPro/Downloads/"
                    File(downloadLocation)
                }

                if (!file.exists()) {
                    // Creates the folder and any missing parents. The result is not checked.
                    file.mkdirs()
                }
                Log.d(TAG, "onChanged: ${file.absolutePath}")
                val fileFullPath = File(file.toString(), fileName)
                // Renames the target only if a file with that name already exists, so an earlier
                // download is not overwritten.
                val completeFileFullPath = getFileFullFile(fileFullPath)
                try {
                    // Creates the empty target file. IO failures are only logged, and the download
                    // starts anyway.
                    completeFileFullPath.createNewFile()
                    Log.d(TAG, "onChanged: inside try")
                } catch (e: InvocationTargetException) {
                    Log.d(TAG, "onChanged: " + e.message)
                } catch (e: IOException) {
                    Log.d(TAG, "onChanged: io " + e.message)
                }
                Log.d(TAG, "filename is => ${fileFullPath.exists()}\n ${fileFullPath.absolutePath}")
                startDownload(completeFileFullPath, actualLink, videoLink, tag)
            }
        }
    }

    internal fun showNotification(downloadInfo: DownloadInfo){
        // At 100 the progress notification is cancelled and a separate completion notification is
        // posted. Below 100, the progress notification is updated in place.
        if (downloadInfo.progress == 100) {
            removeNotification(downloadInfo)
            showCompleteNotification(downloadInfo)
        } else {
            showDownloadingNotification(downloadInfo)
        }
    }

    // The tag holds the thumbnail url and the source link, separated by "(:-)".
    private fun getTag(): String {
        // A null thumbUrl or actualLink ends up in the tag as the text "null".
        return vimeoVideo.thumbUrl.toString()+"(:-)"+actualLink
    }

    /**
     * Returns the part after the first separator. A tag without the separator throws
     * IndexOutOfBoundsException, because split then gives one element. A link that itself contains
     * the separator is cut at it.
     */
    private fun getDownloadFrom(tag: String?): String? {
        tag?.let {
            val customTag = tag.split("(:-)")
            return customTag[1]
        }
        return null
    }


    private fun showCompleteNotification(downloadInfo: DownloadInfo) {
        // The package name is written out here rather than read from the context, so it must match
        // the app's package for the layout to load.
        val notificationLayout = RemoteViews("com.syvelia.downloader", R.layout.layout_notification_downloaded)
        notificationLayout.setTextViewText(R.id.lbl_download_complete_time, getCompleteReadabletime())
        val completeFileName = File(downloadInfo.filePath).name
        notificationLayout.setTextViewText(R.id.lbl_downloaded_file_name,completeFileName)
        // The tab index depends on where the path contains ".mp4" or ".jpg", checked in that
        // order. For example, "/d/clip.mp4" gives 0, "/d/pic.jpg" gives 1 and "/d/song.mp3" gives
        // 2. A folder name containing ".mp4" also gives 0.
        val initialIndex = when{
            downloadInfo.filePath.contains(".mp4") -> 0
            downloadInfo.filePath.contains(".jpg") -> 1
            else -> 2
        }
        val notificationIntent = Intent(context, MainActivity::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        // MainActivity must read these exact extra keys, spelling included.
        notificationIntent.putExtra("initial_main_fragment", R.id.navigation_download)
        notificationIntent.putExtra("intial_child_fragment_index", initialIndex)
        notificationIntent.action = Intent.ACTION_VIEW
        // Request code 0 with FLAG_UPDATE_CURRENT makes every completion notification share one
        // PendingIntent. Its extras are replaced by the newest ones, so an older notification
        // opens with the latest tab index.
        val contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        // Uses the channel that createNotificationChannel registers, but this method does not
        // create it. On Android O and later, it relies on a progress notification having been
        // shown first.
        val builder = NotificationCompat.Builder(context, NOTIFICATION_ID.toString())
        builder.setSmallIcon(android.R.drawable.arrow_down_float)
        builder.setSound(null)
        builder.setAutoCancel(true)
        builder.setWhen(0)
        builder.setCustomContentView(notificationLayout)
        builder.setContentIntent(contentIntent)
        val notification: Notification = builder.build()
        // Posted under a random id from 0 to 9999, not the task's createTime id, so the progress
        // notification cancelled just before it does not share its slot.
        NotificationManagerCompat.from(context).notify(Random().nextInt(10000), notification)
    }

    internal fun showErrorMessage(errorCode: ErrorCode) {
        // Already switches to the main thread itself, so callers on any thread can use it. Error
        // codes not listed show no toast.
        CoroutineScope(Dispatchers.Main).launch {
            when (errorCode) {
                ErrorCode.ERROR_NETWORK_UNAVAILABLE -> {
                    Toast.makeText(context, "Could not connect to active internet connection.", Toast.LENGTH_SHORT).show()
                }
                ErrorCode.ERROR_CREATE_FILE_FAILED -> {
                    Toast.makeText(context, "Could not able generate download file. Please try again later.", Toast.LENGTH_SHORT).show()
                }
                ErrorCode.ERROR_FILE_NOT_FOUND -> {
                    Toast.makeText(context, "We could not find download file from server. Please try again later.", Toast.LENGTH_SHORT).show()
                }
                ErrorCode.ERROR_UNKNOWN_SERVER_ERROR -> {
                    Toast.makeText(context, "Unknown server error happen. Please try again later.", Toast.LENGTH_SHORT).show()
                }
                ErrorCode.ERROR_USABLE_SPACE_NOT_ENOUGH -> {
                    Toast.makeText(context, "Your device does not have enough space to store file. Please try again later.", Toast.LENGTH_SHORT).show()
                }
                ErrorCode.ERROR_MERGE_FILE_FAILED -> {
                    Toast.makeText(context, "Merging all file into one file is failed. Please try again later.", Toast.LENGTH_SHORT).show()
                }
                ErrorCode.ERROR_CONTENT_LENGTH_NOT_FOUND -> {
                    // A missing content length shows the same message as a network failure.
                    Toast.makeText(context, "Could not connect to active internet connection.", Toast.LENGTH_SHORT).show()
                }
                ErrorCode.ERROR_DOWNLOAD_FAILED -> {
                    Toast.makeText(context, "Internal server error has occurred we could download your file. $errorCode", Toast.LENGTH_SHORT).show()
                }
                ErrorCode.ERROR_FILE_OUT_LIMIT -> {
                    Toast.makeText(context, "Not a valid file to download content. please try with other file.", Toast.LENGTH_SHORT).show()
                }
            }
        }

    }
    fun showDownloadingNotification(downloadInfo:DownloadInfo) {
        val notificationLayout = RemoteViews("com.syvelia.downloader", R.layout.layout_notification_downloading)
        createNotificationChannel()
        notificationLayout.setTextViewText(R.id.lbl_downloading_file_name,File(downloadInfo.filePath).name)
        notificationLayout.setProgressBar(R.id.progress_downloading, 100, downloadInfo.progress, false)
        val notificationIntent = Intent(context, DownloadingActivity::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        // The request code is the current time in milliseconds truncated to an Int, so requests
        // made at different moments get different codes.
        val contentIntent = PendingIntent.getActivity(context, System.currentTimeMillis().toInt(),
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        // Statuses not listed leave the status text as the layout set it.
        when(downloadInfo.status){
            DownloadInfo.Status.PAUSED -> notificationLayout.setTextViewText(R.id.lbl_downloading_status,"Paused")
            DownloadInfo.Status.RUNNING -> notificationLayout.setTextViewText(R.id.lbl_downloading_status,"Downloading")
            DownloadInfo.Status.WAIT -> notificationLayout.setTextViewText(R.id.lbl_downloading_status,"Waiting")
            DownloadInfo.Status.PAUSING -> notificationLayout.setTextViewText(R.id.lbl_downloading_status,"Paused")
            DownloadInfo.Status.STOPPED -> notificationLayout.setTextViewText(R.id.lbl_downloading_status,"Fail")
            else -> {}
        }
        // Bytes are divided by 1024 twice. For example, 5,242,880 bytes shows "5.00 MB". The
        // format follows the default locale, so some locales show a decimal comma.
        val complete = "%.2f MB".format(downloadInfo.completedSize.toDouble() / 1024 / 1024)
        notificationLayout.setTextViewText(R.id.lbl_download_complete,complete)
        val downloadSize = "%.2f MB".format(downloadInfo.contentLength.toDouble() / 1024 / 1024)
        notificationLayout.setTextViewText(R.id.lbl_download_size,downloadSize)

        val builder = NotificationCompat.Builder(context, NOTIFICATION_ID.toString())
        builder.setSmallIcon(android.R.drawable.arrow_down_float)
        builder.setDefaults(0)
        builder.setSound(null)
        builder.setWhen(0)
        builder.setCustomContentView(notificationLayout)
        builder.setContentIntent(contentIntent)
        val notification: Notification = builder.build()
        // The id comes from the task's createTime truncated to an Int, so each update replaces the
        // same notification and the cancel calls elsewhere find it.
        NotificationManagerCompat.from(context).notify(downloadInfo.createTime.toInt(), notification)
    }

    private fun createNotificationChannel(){
        // Channels exist only from Android O. Creating a channel that already exists, as happens
        // on every progress update, leaves its importance as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = "Downloading inform"
            val channelDescription = "This notification is used to show downloading status of your item."
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(NOTIFICATION_ID.toString(), channelName, importance).apply {
                description = channelDescription
                setSound(null,null)
            }
            getNotificationManager().createNotificationChannel(channel)
        }
    }

    /**
     * A null argument does nothing.
     */
    fun removeNotification(downloadInfo: DownloadInfo?) {
        downloadInfo?.let {
            getNotificationManager().cancel(downloadInfo.createTime.toInt())
        }
    }

    internal fun getNotificationManager() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun getCompleteReadabletime(): String {
        // "hh" counts hours 1 to 12, so half past noon shows as "12:30 PM".
        val sdf = SimpleDateFormat("hh:mm a", Locale.getDefault())
        val cal = Calendar.getInstance()
        return sdf.format(cal.time)
    }

    fun increaseDownloadNumber() {
        downloadingTaskNumber++
        HomeFragment.homeFragment
        CoroutineScope(Dispatchers.Main).launch {
            // requireView throws if the home fragment has no view when this coroutine runs, and
            // nothing here catches it.
            val lblTaskNumber = HomeFragment.homeFragment.requireView().findViewById<TextView>(R.id.lblDownloadingTask)
            lblTaskNumber.visibility = View.VISIBLE
            // For example, 12 running tasks shows "9+", and 3 shows "3".
            lblTaskNumber.text = if (downloadingTaskNumber > 9) "9+" else downloadingTaskNumber.toString()
        }
    }

    // Appends a timestamp to the file name when the file already exists.
    internal fun getFileFullFile(file:File): File {
        var fullfile = file
        // For example, an existing clip.mp4 becomes clip_ followed by the time stamp and .mp4. The
        // new name is not checked again, so two collisions in the same second give the same name.
        // A name without an extension ends in a bare ".".
        val sdf = SimpleDateFormat("ddMMyyyy_HHmmss", Locale.getDefault())
        val cal = Calendar.getInstance()
        val curTime = sdf.format(cal.time)
        if(file.exists()){
            val fileName = "${file.nameWithoutExtension}_"
            val fileExtension = "."+file.extension
            fullfile = File(file.parent,"${fileName}$curTime$fileExtension")
        }
        return fullfile
    }

    fun decreaseDownloadNumber() {
        try {
            // The count falls before the view lookup, so it stays right even when the label cannot
            // be updated and the exception is only logged.
            downloadingTaskNumber--
            val fragment = HomeFragment.homeFragment
            val lblTaskNumber = fragment.requireView().findViewById<TextView>(R.id.lblDownloadingTask)
            if (downloadingTaskNumber > 9) {
                lblTaskNumber.text = "9+"
            } else if (downloadingTaskNumber <= 0) {
                downloadingTaskNumber = 0
                lblTaskNumber.visibility = View.GONE
            } else {
                lblTaskNumber.text = downloadingTaskNumber.toString()
            }
        } catch (e: Exception) {
            Log.e(TAG, "decreaseDownloadNumber: exception", e)
        }
    }

    fun showDownloadBadge() {
        val fragment = HomeFragment.homeFragment
        // Recomputed from Pump's list, counting every task whose status is not FINISHED, instead
        // of trusting the running counter.
        downloadingTaskNumber = Pump.getDownloadingList().filter { it.status != DownloadInfo.Status.FINISHED }.size
        val lblTaskNumber = fragment.requireView().findViewById<TextView>(R.id.lblDownloadingTask)
        lblTaskNumber.visibility = View.VISIBLE
        if (downloadingTaskNumber > 9) {
            lblTaskNumber.text = "9+"
        } else if(downloadingTaskNumber <= 0){
            // The text is reset to "0" before hiding, so a later VISIBLE without new text would
            // not show a stale count.
            lblTaskNumber.text = "0"
            lblTaskNumber.visibility = View.GONE
        }else{
            lblTaskNumber.text = downloadingTaskNumber.toString()
        }
    }

    fun showBadgeDownloadCompleteBadge(){
        // Requires MainActivity.navView to be set. The badge is added as a child of the download
        // tab's item view.
        val navDownloadIcon = MainActivity.navView.findViewById<BottomNavigationItemView>(R.id.navigation_download)
        if(::badge.isInitialized){
            navDownloadIcon.removeView(badge)
        }
        // With a null root, the inflated layout is returned unattached even though attachToRoot is
        // true. addView attaches it below.
        val bottomCounter = LayoutInflater.from(context).inflate(R.layout.layout_downloaded_badge,null,true)
        badge = bottomCounter
        val lblDownloadTaskNumber = bottomCounter.findViewById<TextView>(R.id.lbl_downloaded_task)
        downloadedTaskNumber++
        val downloadNumber = if(downloadedTaskNumber > 9) "9+" else downloadedTaskNumber.toString()
        lblDownloadTaskNumber.text = downloadNumber
        navDownloadIcon.addView(bottomCounter)
    }
    fun removeBadgeDownloadCompleteBadge(){
        // After the reset, the next completion counts from 1, and a file with the same path as the
        // last one counts again.
        downloadedTaskNumber = 0
        lastDownloadFile =""
        if(::badge.isInitialized){
            (badge.parent as? ViewGroup)?.removeView(badge)
        }
    }
    // Deletes hidden entries next to the downloaded file, except the private folder.
    fun removeAllHiddenFolder(filePath:String){
        // The path must have a parent folder. A listing that is null, such as for a missing or
        // unreadable folder, deletes nothing.
        val file = File(filePath).parentFile
        val dirList = file.listFiles()
        if (dirList != null && dirList.isNotEmpty()) {
            for (file1 in dirList) {
                // Skips any entry whose name starts with ".private", not only ".private" itself.
                // Every other hidden file or folder next to the download, with its contents, is
                // deleted.
                if(file1.name.startsWith(".private")) continue
                if (file1.name.startsWith(".")) {
                    file1.deleteRecursively()
                }
            }
        }
    }
}
