package com.syvelia.downloader.views

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

// A grid that grows to show all its cells, so the download dialog's sheet scrolls instead
class CustomGridView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GridView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
