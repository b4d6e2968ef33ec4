package com.syvelia.downloader.helpers

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException

// The file behind a file: or content: uri; a content uri is copied into the cache folder under its
// display name. Null when the uri gives no file.
class FileHelper(private val context: Context, private val uri: Uri) {

    val file: File? by lazy {
        when (uri.scheme) {
            ContentResolver.SCHEME_FILE -> uri.path?.let { File(it) }
            ContentResolver.SCHEME_CONTENT -> copyToCache()
            else -> null
        }
    }

    private fun displayName(): String? =
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    private fun copyToCache(): File? = try {
        // Only the last part of the name, so a name with "/" stays inside the cache folder
        val name = File(displayName() ?: uri.lastPathSegment ?: "file").name
        val copy = File(context.cacheDir, name)
        context.contentResolver.openInputStream(uri)?.use { input ->
            copy.outputStream().use { input.copyTo(it) }
            copy
        }
    } catch (e: IOException) {
        null
    } catch (e: SecurityException) {
        null
    }
}
