/*
 * Shows one image full screen with pinch zoom, loaded by Glide either from a file path in the
 * "image_to_show" extra or from the intent's data URI resolved through FileHelper. Nothing loads
 * until write-external-storage permission is held. checkPermission either goes ahead at once or
 * asks with request code 101, and onRequestPermissionsResult repeats the same setup steps on a
 * grant. Tapping the photo shows or hides the header bar that holds the back button and the file
 * name title.
 */
package com.syvelia.downloader

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.syvelia.downloader.helpers.FileHelper

import java.io.File

class PhotoActivity : AppCompatActivity() {
    /**
     * These lazy lookups resolve only on first use, which must come after setContentView in
     * onCreate has inflated the layout.
     */
    private val imgToShow by lazy { findViewById<PhotoView>(R.id.imgToShow) }
    private val imgBack by lazy { findViewById<ImageView>(R.id.imgBack) }
    private val lblTitle by lazy { findViewById<TextView>(R.id.lblTitle) }
    private val relDownloadedHeader by lazy { findViewById<RelativeLayout>(R.id.relDownloadedHeader) }

    private val imgToShowTouchListener = object : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if (event?.actionMasked == MotionEvent.ACTION_UP) {
                toggleHeader()
            }
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo)

        // Passing FLAG_FULLSCREEN as both flag and mask turns on only that bit and leaves other
        // window flags as they are.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        checkPermission()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // 101 matches the code sent by checkPermission, and other codes are ignored. On a denial
        // the viewer stays empty with no listeners, because nothing else starts the load.
        if (requestCode == 101) {
            // An interrupted request answers with empty arrays, which count as not granted.
            if (permissions.firstOrNull() == Manifest.permission.WRITE_EXTERNAL_STORAGE && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                setListener()
                if (intent.data == null) {
                    fillData()
                } else {
                    fillDataFromIntent()
                }
            }
        }

    }

    private fun checkPermission() {
        // With the permission already held, setup runs at once. Otherwise it waits for
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                101
            )
        } else {
            setListener()
            // A data URI on the intent takes precedence over the path extra.
            if (intent.data == null) {
                fillData()
            } else {
                fillDataFromIntent()
            }
        }
    }

    private fun setListener() {
        imgToShow.setOnPhotoTapListener { _, _, _ ->
            toggleHeader()
        }
        imgBack.setOnClickListener {
            onBackPressed()
        }
        // This lets the photo shrink to 0.3x and grow up to 2000x.
        imgToShow.maximumScale = 2000f
        imgToShow.minimumScale = 0.3f
    }

    private fun fillDataFromIntent() {
        if (intent.data != null) {
            // When FileHelper yields no file, nothing is loaded and the title keeps whatever the
            // layout gave it.
            val fileHelper = FileHelper(this, intent.data!!)
            fileHelper.file?.let { file ->
                Glide.with(this)
                    .load(file)
                    .error(R.mipmap.ic_launcher)
                    .into(imgToShow)
                lblTitle.text = file.name
            }
        }
    }

    private fun fillData() {
        // A missing extra is replaced by an empty path, so File is never built from null.
        val file = File(intent.getStringExtra("image_to_show") ?: "")
        Glide.with(this)
            .load(file)
            .error(R.mipmap.ic_launcher)
            .into(imgToShow)
        lblTitle.text = file.name
    }

    private fun toggleHeader() {
        // VISIBLE becomes GONE, which also frees the header's layout space. Any other state,
        // including INVISIBLE, becomes VISIBLE.
        if (relDownloadedHeader.visibility == View.VISIBLE)
            relDownloadedHeader.visibility = View.GONE
        else
            relDownloadedHeader.visibility = View.VISIBLE
    }


}
