/*
 * Tints the floating button with the yellow color resolved from the fragment's context, then
 * starts the given animation on it; requireContext throws if the fragment is detached.
 */
package com.syvelia.downloader.fragments

import android.content.res.ColorStateList
import android.view.animation.Animation
import androidx.core.content.ContextCompat
import com.syvelia.downloader.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

fun tintAndAnimateDownloadButton(downloadBtn: FloatingActionButton, fragment: HomeFragment, bounceAnim: Animation) {
    downloadBtn.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(fragment.requireContext(), R.color.colorYellow))
    downloadBtn.startAnimation(bounceAnim)
}
