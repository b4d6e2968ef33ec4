/*
 * Shows a full-screen, swipeable series of intro pages and then sends the user on to MainActivity.
 * The pager takes its pages from IntroAdapter and its swipe animation from IntroPageTransformer,
 * and a scroll listener shows or hides the start button by page index. Tapping the button calls
 * the ad helper and then starts MainActivity in a fresh task. Private helpers check and request
 * the read and write storage permissions as a pair.
 */
package com.syvelia.downloader

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.syvelia.downloader.adapters.IntroAdapter
import com.syvelia.downloader.adapters.IntroPageTransformer
import com.syvelia.downloader.helpers.AdHelper

class IntroActivity : AppCompatActivity() {
    private val PERMISSION_REQUEST_CODE = 1000
    /**
     * Request code passed with the storage permission request; the result comes back tagged with
     * this value.
     */
    private val MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1

    private val adHelper: AdHelper by lazy {  AdHelper.getInstance()}

    @SuppressLint("WrongConstant", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        // Hides the status bar while the intro is on screen.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Set up the ViewPager
        val viewPager = findViewById<ViewPager>(R.id.viewPagerIntro)
        viewPager.adapter = IntroAdapter(supportFragmentManager)
        viewPager.setPageTransformer(false, IntroPageTransformer())
        findViewById<ViewPager>(R.id.viewPagerIntro).addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            // position is the page at the left edge of the pager. Swiping from page 2 to 3 keeps
            // position at 2 until page 3 settles, so the button appears only then. Swiping back
            // from page 3 drops position to 2 at once, so the button hides mid-swipe.
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // The start button is only shown on the last intro page
                if (position == 3){
                    findViewById<Button>(R.id.btnStartDownload).visibility=View.VISIBLE

                }else{

                    findViewById<Button>(R.id.btnStartDownload).visibility=View.INVISIBLE
                }

            }

            override fun onPageSelected(position: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })

        adHelper.showGoogleAd(this,null,null,null)


        val button = findViewById<Button>(R.id.btnStartDownload)
        button.setOnClickListener {
            adHelper.runGoogleAd()
            val intent = Intent(this, MainActivity::class.java)
            // NEW_TASK together with CLEAR_TASK empties the task before MainActivity starts, so
            // this intro is removed and back from MainActivity cannot return to it.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }


    }


    private fun checkPermission(): Boolean {
        val result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        val result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // True only when both permissions are granted; a single denial makes the result false.
        return result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED
    }

    private fun permission_method() {
        // Before Android M these permissions are granted at install time, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissions = arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            if (!hasPermissions(this, *permissions)) {
                ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
            }
        }
    }

    /**
     * Returns true without checking below M or when context is null. Otherwise it returns false at
     * the first permission not granted, and a null entry throws at the !!.
     */
    private fun hasPermissions(context: IntroActivity?, vararg permissions: String?): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (permission in permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission!!) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
        }
        return true
    }

    private fun requestPermission() {
        permission_method()
    }




}
