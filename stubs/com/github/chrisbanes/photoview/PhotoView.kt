// Stand-in for the PhotoView library: an ImageView that zooms by pinch between minimumScale and maximumScale and reports taps.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView

// x and y are the tap's place as a fraction (0..1) of the view's width and height
fun interface OnPhotoTapListener {
    fun onPhotoTap(view: ImageView, x: Float, y: Float)
}

class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    var minimumScale = 1f
    var maximumScale = 3f
    private var onPhotoTapListener: OnPhotoTapListener? = null

    fun setOnPhotoTapListener(listener: OnPhotoTapListener) {
        onPhotoTapListener = listener
    }

    private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            onPhotoTapListener?.onPhotoTap(this@PhotoView, e.x / width, e.y / height)
            return true
        }
    })

    // Zooms the view around the pinch's focus, kept within minimumScale..maximumScale
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val scale = (scaleX * detector.scaleFactor).coerceIn(minimumScale, maximumScale)
            pivotX = detector.focusX
            pivotY = detector.focusY
            scaleX = scale
            scaleY = scale
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        if (!scaleDetector.isInProgress) tapDetector.onTouchEvent(event)
        return true
    }
}
