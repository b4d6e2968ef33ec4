package com.syvelia.downloader

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** Starts the app as its host does: the manifest's launcher activity, then the screen it goes on to. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun launchAndFollow(): String? {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // the app icon shows against the splash's colour
        val icon = (splash.findViewById<ImageView>(R.id.imgAppIcon).drawable as BitmapDrawable).bitmap
        assertNotEquals(app.getColor(R.color.colorPrimary), icon.getPixel(icon.width / 2, icon.height / 2))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        val next: Intent? = shadowOf(splash).nextStartedActivity
        println("Started ${launch.component?.shortClassName} -> ${next?.component?.shortClassName}")
        return next?.component?.className
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun launcherLeadsToIntroOnFirstRunThenToUsageScreen() {
        assertEquals(IntroActivity::class.java.name, launchAndFollow())
        assertEquals(HowToUseDownloadActivity::class.java.name, launchAndFollow())
    }
}
