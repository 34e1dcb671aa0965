/*
 * Checks that Settings values take effect in newly opened text note editors, for both the
 * ruled-lines switch and the text size bar. It also checks the size bounds and the privacy link.
 * openSettings reaches Settings from the launcher through Home's drawer and keeps Home, so editor
 * can later open a fresh note from it. Lines are counted by drawing the editor into a canvas that
 * counts drawLine calls.
 */
package com.rensarix.notebook

import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.util.TypedValue
import android.view.View
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.rensarix.notebook.shared.Shared
import com.rensarix.notebook.view.MyEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings, opened from Home's drawer; its values reach the editors. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Set by openSettings; calling editor before that throws, because the property is still
     * uninitialized.
     */
    private lateinit var home: Activity

    private fun openSettings(): Activity {
        home = follow(launch(LockActivity::class.java))
        home.findViewById<NavigationView>(R.id.nav).menu.performIdentifierAction(R.id.setting, 0)
        return follow(home)
    }

    /** Opens a new text note from Home and returns its body editor. */
    private fun editor(): MyEditText {
        home.findViewById<View>(R.id.add_text).performClick()
        return follow(home).findViewById(R.id.content)
    }

    /** The ruled lines the editor draws. */
    private fun ruledLines(editor: MyEditText): Int {
        var count = 0
        // A fixed 400 by 400 layout gives the editor room to draw its lines. The canvas has no
        // bitmap and counts only this drawLine overload.
        editor.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        editor.layout(0, 0, 400, 400)
        editor.draw(object : Canvas() {
            override fun drawLine(x0: Float, y0: Float, x1: Float, y1: Float, paint: Paint) { count++ }
        })
        return count
    }

    @Test
    fun linesSwitchAndTextSizeReachTheEditor() {
        val settings = openSettings()
        val lines = settings.findViewById<Switch>(R.id.lines)
        assertTrue(lines.isChecked)
        assertTrue(ruledLines(editor()) > 0)
        // Each editor call opens a new note, so that note reads the setting as it was just
        // changed.
        lines.performClick()
        assertFalse(Shared(settings).isLineEnabled)
        assertEquals(0, ruledLines(editor()))

        val sample = settings.findViewById<TextView>(R.id.test)
        assertEquals("18sp", sample.text.toString())
        settings.findViewById<SeekBar>(R.id.seekbar).progress = 24
        assertEquals("24sp", sample.text.toString())
        assertEquals(24, Shared(settings).textSize)
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24f, settings.resources.displayMetrics)
        // Compares in pixels: 24sp converted with the display metrics, to within 0.01.
        assertEquals(px, editor().textSize, 0.01f)
    }

    @Test
    fun sizeStaysWithin12And30AndPrivacyOpensItsPage() {
        val settings = openSettings()
        val bar = settings.findViewById<SeekBar>(R.id.seekbar)
        val sample = settings.findViewById<TextView>(R.id.test)
        // Progress 5 shows 12sp and progress 40 shows 30sp, so the shown and stored size stays
        // within 12 to 30.
        bar.progress = 5
        assertEquals("12sp", sample.text.toString())
        bar.progress = 40
        assertEquals("30sp", sample.text.toString())
        assertEquals(30, Shared(settings).textSize)

        settings.findViewById<View>(R.id.privacy).performClick()
        val page = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https", page.data!!.scheme)
    }
}
