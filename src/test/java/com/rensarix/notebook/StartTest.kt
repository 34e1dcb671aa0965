/*
 * Checks the app's start: with no PIN stored, the launcher finishes into Home, which shows its
 * tiles. A rating prompt appears on the fifth Home launch, and its Rate button opens the store.
 * Native graphics mode lets the screenshot helper draw real pixels into the PNG it writes.
 */
package com.rensarix.notebook

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start job, and the README's start command: the launcher activity opens Home when no PIN is
 * stored; the texts on that screen are printed and the screen is written to target/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun launcherOpensHomeWithItsTiles() {
        val lock = launch(LockActivity::class.java)
        assertTrue(lock.isFinishing)
        val home = follow(lock)
        assertEquals(HomeMainActivity::class.java, home.javaClass)

        val texts = texts(home.window.decorView)
        println("Screen ${home.javaClass.simpleName}: " + texts.joinToString(" | "))
        assertTrue(texts.containsAll(listOf("Saved Notes", "Favorites", "Backup", "Saved PDFs")))
        // The size check rules out a blank or nearly empty image.
        assertTrue(screenshot(home, File("target/home.png")).length() > 1000)
    }

    @Test
    fun ratingPromptComesAfterEnoughLaunchesAndRateOpensTheStore() {
        // Four launches show no dialog, and the fifth one shows the prompt.
        repeat(4) {
            launch(HomeMainActivity::class.java)
            assertNull(ShadowDialog.getLatestDialog())
        }
        val home = launch(HomeMainActivity::class.java)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val store = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.rensarix.notebook", store.dataString)

        // Clears the recorded dialog so the check below sees only newer ones; after rating, six
        // more launches must bring no prompt.
        ShadowDialog.reset()
        repeat(6) { launch(HomeMainActivity::class.java) }
        assertNull(ShadowDialog.getLatestDialog())
    }

    private fun screenshot(activity: android.app.Activity, file: File): File {
        val decor = activity.window.decorView
        // Measures and lays out the decor at exactly 480 by 800, the bitmap's size, before drawing
        // it.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 480, 800)
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // PNG ignores the quality value. The target folder must already exist, or opening the
        // stream throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
