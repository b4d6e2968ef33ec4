package com.syvelia.downloader.helpers

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

// PNG bytes of the bitmap, as stored for tab and history icons
fun Bitmap.toByteArray(): ByteArray {
    val stream = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.PNG, 100, stream)
    return stream.toByteArray()
}
