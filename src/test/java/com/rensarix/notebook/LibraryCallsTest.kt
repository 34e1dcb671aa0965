/*
 * Robolectric checks of small helpers that wrap libraries or platform calls: a tap target prompt
 * from Guide, the PDF file name filter and the toDp conversion.
 */
package com.rensarix.notebook

import com.rensarix.notebook.utils.FilterPDFs
import com.rensarix.notebook.utils.Guide
import com.rensarix.notebook.view.toDp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LibraryCallsTest {
    @Test
    fun guidePromptShowsOnTheViewWithThatId() {
        val home = launch(HomeMainActivity::class.java)
        val states = ArrayList<Int>()
        // Collects every state the prompt reports, so the test only needs the revealing state to
        // appear among them.
        Guide.addTextGuide(home, "Text note", "Write a new note", R.id.add_text) { _, state -> states.add(state) }
        idle()
        assertTrue(states.contains(MaterialTapTargetPrompt.STATE_REVEALING))
    }

    @Test
    fun filterPdfsAcceptsPdfInAnyCase() {
        val filter = FilterPDFs()
        val dir = File(".")
        assertTrue(filter.accept(dir, "note_1.pdf") && filter.accept(dir, "Notes.PDF"))
        // The name must end in .pdf, so a PDF name with another suffix, or a bare "pdf" with no
        // dot, is rejected.
        assertFalse(filter.accept(dir, "note.pdf.txt") || filter.accept(dir, "pdf"))
    }

    @Test
    @Config(qualifiers = "420dpi")
    fun toDpTruncates() {
        // At 420dpi the density is 2.625, so 10 gives 26.25 and truncation gives 26.
        assertEquals(26, 10.toDp(RuntimeEnvironment.getApplication()))
    }
}
