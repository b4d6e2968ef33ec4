package com.syvelia.downloader.views

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

// The history and bookmark pager of the home screen
class CustomViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs)
