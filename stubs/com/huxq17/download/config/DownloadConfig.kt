// Stand-in for the Pump download library (com.huxq17.download): its global settings.
package com.huxq17.download.config

import com.huxq17.download.Pump

class DownloadConfig private constructor() {
    class Builder {
        private var maxRunningTaskNum = 3

        fun setMaxRunningTaskNum(num: Int) = apply { maxRunningTaskNum = num }

        // Applies the settings to Pump; the last build wins.
        fun build(): DownloadConfig {
            Pump.setMaxRunningTaskNum(maxRunningTaskNum)
            return DownloadConfig()
        }
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
