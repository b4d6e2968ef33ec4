/*
 * Robolectric tests of PhotoActivity opened by file path and by content URI. Each test builds a
 * small PNG in memory, hands it over through the intent, waits for the image view to receive a
 * drawable and checks the title shown. When opened by content URI, the screen must also copy the
 * bytes into the app cache under the URI's last path segment.
 */
package com.syvelia.downloader.screens

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import com.syvelia.downloader.PhotoActivity
import com.syvelia.downloader.R
import com.syvelia.downloader.data.waitFor
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * An 8 by 8 ARGB bitmap compressed to PNG at quality 100 gives real image bytes the screen can
     * decode.
     */
    private val png = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    // the photo screen for this intent, with the storage permission it asks for granted
    private fun open(intent: Intent): PhotoActivity {
        // The permission is granted before the build, because setup() runs the activity's start-up
        // at once.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val photo = Robolectric.buildActivity(PhotoActivity::class.java, intent).setup().get()
        // A drawable on the image view is taken as the sign that loading has finished.
        waitFor { photo.findViewById<ImageView>(R.id.imgToShow).drawable != null }
        return photo
    }

    private fun PhotoActivity.title() = findViewById<TextView>(R.id.lblTitle).text.toString()

    @Test
    fun aPhotoOpensByPath() {
        val file = File(Files.createTempDirectory("photos").toFile(), "sunset.jpg").apply { writeBytes(png) }

        val photo = open(Intent(app, PhotoActivity::class.java).putExtra("image_to_show", file.path))

        // The title keeps the file's extension here, whereas the download lists show names without
        // it.
        assertEquals("sunset.jpg", photo.title())
        file.parentFile!!.deleteRecursively()
    }

    @Test
    fun aPhotoOpensByContentUri() {
        val uri = Uri.parse("content://photos.test/images/beach.jpg")
        // registerInputStream makes openInputStream on this URI return the PNG bytes, so no
        // content provider is needed.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))

        val photo = open(Intent(Intent.ACTION_VIEW, uri))

        assertEquals("beach.jpg", photo.title())
        // The cached copy is named by the URI's last segment and must match the PNG byte for byte.
        assertArrayEquals(png, File(app.cacheDir, "beach.jpg").readBytes())
    }
}
