/*
 * Sets up app-wide state when the process starts and supplies a default WorkManager configuration.
 * onCreate stores the instance in the companion, starts mobile ads with a test-device request
 * configuration, configures the download library and creates the download folders on shared
 * storage. It then starts the ad blocker helper and configures the download library a second time.
 * All of this runs in a fixed order inside onCreate, and mInstance exists only after onCreate has
 * run.
 */
package com.syvelia.downloader.app

import android.app.Application
import androidx.work.Configuration
import com.syvelia.downloader.helpers.AdBlockerHelper
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.huxq17.download.config.DownloadConfig
import java.io.File

/**
 * No manifest merger runs here, so no provider starts WorkManager: as a Configuration.Provider the app
 * starts it itself on the first WorkManager.getInstance (AppDatabase enqueues InitialWorker through it).
 */
class DownloaderPro : Application(), Configuration.Provider {

    /**
     * Uses the builder defaults only: no custom worker factory, executor or logging level is set.
     */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so mInstance is already set when the calls below run.
        mInstance = this

        initGoogleAds()
        configPump()
        makeDownloadFolder()

        AdBlockerHelper.getInstance(this).initialize()

        // Runs after configPump, so the download library's builder is called twice in one
        // onCreate, first with 1 running task and then with 3.
        DownloadConfig.newBuilder()
            .setMaxRunningTaskNum(3)
            .build()
    }

    private fun initGoogleAds() {
        // The completion listener is empty, so nothing here waits for or reacts to the ads setup
        // finishing.
        MobileAds.initialize(
            this,
            OnInitializationCompleteListener {
            }
        )

        // The listed device ids are marked as test devices; the configuration is applied right
        // after initialize is started.
        val testDeviceIds = listOf("1A5AFC58DA7E104BE220439F77111B5B")
        val configuration =
            RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
        MobileAds.setRequestConfiguration(configuration)
    }

    private fun makeDownloadFolder(){
        // Absolute path on primary shared storage. mkdirs also creates any missing parent folders,
        // and its result is not checked.
        val publicFolder = File("/storage/emulated/0/DownloaderPro/Downloads/")
        if (!publicFolder.exists()) {
            publicFolder.mkdirs()
        }

        //make private folder if not there
        val privateFolder = File("storage/emulated/0/DownloaderPro/Downloads/.private")
        if (!privateFolder.exists()) {
            privateFolder.mkdirs()
        }
    }

    private fun configPump() {
        DownloadConfig.newBuilder().setMaxRunningTaskNum(1).build()
    }

    companion object {
        /**
         * lateinit, so reading it before onCreate assigns it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var mInstance: DownloaderPro
    }

}
