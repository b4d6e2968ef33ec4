/*
 * Shows the app icon fading in as a splash screen, then after two seconds opens either the intro
 * screen on first launch or the how-to-use screen, triggering ads through the shared AdHelper.
 * During onCreate it also observes stored downloads and removes any whose file is gone, both from
 * Pump and from the repository. The splash finishes itself once stopped, so back navigation never
 * returns to it, and the pending navigation is cancelled when it is destroyed.
 */
package com.syvelia.downloader

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.syvelia.downloader.data.AppDatabase
import com.syvelia.downloader.data.DownloadsRepo
import com.syvelia.downloader.helpers.AdHelper
import com.huxq17.download.Pump

import java.io.File

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {

    private val adHelper by lazy {
        AdHelper.getInstance()
    }
    /**
     * A Handler built without a looper binds to the constructing thread's looper, here the main
     * thread, so the delayed gotoNext runs there.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        removeUnUsedIdFromDownload()
        showAppIconWithAnimation()
        startHandler()
        adHelper.showAd(this, null, null, null)
    }

    override fun onStop() {
        super.onStop()
        finish()
    }

    // A splash left before its delay ends opens nothing afterwards.
    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending callback, including the delayed gotoNext.
        handler.removeCallbacksAndMessages(null)
    }

    private fun showAppIconWithAnimation() {
        val animation = AlphaAnimation(0f, 1f).apply {
            duration = 1500
            // The fade from transparent to opaque ends at 50 + 1500 = 1550 ms, before navigation
            // at 2000 ms, and fillAfter keeps the icon opaque.
            startOffset = 50
            fillAfter = true
        }
        findViewById<ImageView>(R.id.imgAppIcon).startAnimation(animation)
    }

    private fun startHandler() {
        handler.postDelayed({
            gotoNext()
        }, 2000)
    }

    private fun gotoNext() {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        // The flag defaults to false, so the first launch shows IntroActivity once and stores
        // true. Later launches go to HowToUseDownloadActivity.
        val isFirst = pref.getBoolean("firstTime", false)
        if (isFirst.not()) {
            pref.edit().putBoolean("firstTime", true).apply()
            startActivity(Intent(this, IntroActivity::class.java))
        } else {
            startActivity(Intent(this, HowToUseDownloadActivity::class.java))
            adHelper.runAd()
        }
    }


    // Drops stored downloads whose files no longer exist on disk
    private fun removeUnUsedIdFromDownload() {
        val repo = DownloadsRepo.getInstance(AppDatabase.getInstance(this).downloadsDao())
        // The observer is bound to this activity's lifecycle. It runs again on every list change
        // while the splash is started and stops once it is destroyed.
        repo.downloads.observe(this, Observer { list ->
            list.forEach {
                if (!File(it.downloadLocation!!).exists()) {
                    Pump.deleteById(it.downloadId)
                    // The row deletion, matched by download location, runs on GlobalScope, so it
                    // is not tied to this activity and continues after the splash finishes.
                    GlobalScope.launch {
                        repo.deleteDownload(it.downloadLocation!!)
                    }
                }
            }
        })
    }
}
