package com.syvelia.downloader.adapters

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs

// Fades and shrinks the intro pages as they slide away from the centre
class IntroPageTransformer : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        val offset = abs(position).coerceAtMost(1f)
        page.alpha = 1f - offset
        page.scaleX = 1f - offset * 0.2f
        page.scaleY = 1f - offset * 0.2f
    }
}
