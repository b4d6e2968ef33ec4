/*
 * True only when both external storage read and write are granted. all stops at the first
 * permission that is not granted.
 */
package com.syvelia.downloader.helpers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionsUtil {
    // Both storage permissions are needed to save downloads
    fun hasStoragePermissions(context: Context): Boolean {
        return listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }
}
