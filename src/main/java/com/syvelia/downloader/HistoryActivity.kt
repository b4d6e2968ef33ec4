/*
 * Shows the history list full screen in the layout shared with bookmarks, titled History, with the
 * back label closing the screen and a HistoryFragment placed in the frame.
 */
package com.syvelia.downloader

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.syvelia.downloader.fragments.HistoryFragment

//history on a full screen; a tap opens the site in MainActivity's browser
class HistoryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_bookmark)
        findViewById<TextView>(R.id.lblHistoryBookmarkTitle).text = "History"
        findViewById<TextView>(R.id.lblHistoryBookmarkBack).setOnClickListener { finish() }
        // Skipped on recreation, because the fragment manager already restores the fragment in the
        // frame.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.frameHistoryBookmark, HistoryFragment()).commit()
        }
    }
}
