package com.syvelia.downloader.views

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

// Container of the home screen's ad banner; no ad service is linked, so it stays empty
class BannerAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs)
