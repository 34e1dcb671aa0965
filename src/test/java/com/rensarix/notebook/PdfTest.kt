/*
 * Drives the PDF screens end to end under Robolectric. It covers writing a PDF from a saved note
 * and from typed text, and listing, opening and deleting saved PDFs. It also covers the storage
 * permission prompt when it is interrupted, refused or granted. Every test starts from an empty
 * app folder and judges the outcome by the files written, the toasts shown and the intents the
 * screens start. A PDF viewer is registered with the package manager only where a test needs one;
 * without it the screens show a toast instead. Permission requests are read from the shadow
 * activity's queue of activities started for result, and the helpers drain that queue as they read
 * it.
 */
package com.rensarix.notebook

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.parser.PdfTextExtractor
import com.rensarix.notebook.MediaSteps.allow
import com.rensarix.notebook.MediaSteps.home
import com.rensarix.notebook.MediaSteps.menu
import com.rensarix.notebook.database.UserDatabase
import com.rensarix.notebook.links.Res
import com.rensarix.notebook.view.MyEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PdfTest {
    /**
     * A getter, so the path is read from Res.Storage on every use.
     */
    private val folder get() = File(Res.Storage.PDF)

    @Before
    fun freshStorage() {
        // Res.Storage keeps the folder of the first test in this run; the device's storage (where
        // the FileProvider looks) is set to it, as on a phone, where the two are one.
        ShadowEnvironment.setExternalStorageDirectory(File(Res.Storage.HOME).parentFile!!.toPath())
        File(Res.Storage.HOME).deleteRecursively()
    }

    /**
     * Extracts the text of page 1 only.
     */
    private fun pdfText(file: File): String = PdfTextExtractor.getTextFromPage(PdfReader(file.path), 1)

    private fun grantStorage() =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** A PDF viewer app installed on the device. */
    private fun installViewer() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val viewer = ComponentName("org.example.viewer", "org.example.viewer.ViewActivity")
        pm.addActivityIfNotPresent(viewer)
        // Implicit activity starts carry the default category, so a filter without it would not
        // match, and the screens would still report that no viewer exists.
        pm.addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataType("application/pdf")
        })
    }

    /** The screen started the viewer on [file]: a view action on the app's content uri, with a read grant. */
    private fun viewerOpened(activity: Activity, file: File) {
        // Takes the next started intent off the shadow's queue, so each call checks one start. The
        // expected uri is rebuilt from the provider authority, and getUriForFile throws if the
        // file lies outside the provider's paths.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(FileProvider.getUriForFile(activity, "com.rensarix.notebook.provider", file), opened.data)
        assertEquals("application/pdf", opened.type)
        // Without this read grant the viewer could not open the content uri.
        assertTrue(opened.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    /**
     * Pulls started-for-result intents until the queue is empty and keeps only the permission
     * requests. Because the sequence is lazy, first consumes up to the first match, while count
     * drains the rest. This is why a zero count after an answer means no new request was made.
     */
    private fun requests(activity: Activity) = generateSequence { shadowOf(activity).nextStartedActivityForResult }
        .filter { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" }

    /** The screen's last permission request ends with no answer, as when it is interrupted. */
    private fun interrupt(activity: Activity) {
        // RESULT_CANCELED with no data reaches the screen as a permission answer that carries no
        // result.
        shadowOf(activity).receiveResult(requests(activity).first().intent, Activity.RESULT_CANCELED, null)
        idle()
    }

    private fun tapOk() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun row(activity: Activity, position: Int): View {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Fails with a null error when no row is bound at position, for example when the list is
        // shorter.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * A depth-first search for a TextView whose text equals text exactly; the first match in child
     * order wins.
     */
    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun generatePdfOfANoteAndOfTypedText() {
        // The timestamp is in milliseconds; the title and body are looked for later in the PDF's
        // text.
        UserDatabase(RuntimeEnvironment.getApplication()).addText("Groceries", "Milk and bread", 1_700_000_000_000)
        val home = home()
        row(home, 0).performClick() // "Saved Notes"
        val notes = follow(home)
        row(notes, 0).performClick()
        val details = follow(notes)
        menu(details, R.id.pdf)
        val pdf = follow(details) as PDFActivity
        menu(pdf, R.id.generate)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        allow(pdf)
        // No viewer is installed yet, so the file is written but the screen can only show this
        // toast.
        assertEquals("You need to download a PDF viewer", ShadowToast.getTextOfLatestToast())
        val written = folder.listFiles()!!.single()
        assertTrue(written.name.matches(Regex("note_.+\\.pdf")))
        val text = pdfText(written)
        assertTrue(text, text.contains("Title: Groceries") && text.contains("Milk and bread"))

        grantStorage()
        installViewer()
        home.findViewById<View>(R.id.add_pdf).performClick()
        val add = follow(home) as AddPDFActivity
        add.findViewById<MyEditText>(R.id.content).setText("Typed straight into a PDF")
        // Removing the first file keeps single below valid for the second PDF.
        written.delete()
        // Storage is already granted, so no dialog or prompt stands between generate and the
        // viewer start.
        menu(add, R.id.generate)
        val made = folder.listFiles()!!.single()
        assertEquals("Typed straight into a PDF", pdfText(made).trim())
        viewerOpened(add, made)
    }

    @Test
    fun savedPdfsListOpenDeleteAndSelectSeveral() {
        grantStorage()
        folder.mkdirs()
        for (name in listOf("note_a.pdf", "note_b.pdf", "note_c.pdf")) File(folder, name).writeText("%PDF-1.4")
        // A non-PDF file in the same folder must not be listed and must survive the multi-delete.
        File(folder, "readme.txt").writeText("not a pdf")
        val home = home()
        row(home, 3).performClick() // "Saved PDFs"
        val saved = follow(home) as SavedPDFActivity
        val shown = texts(saved.window.decorView)
        assertEquals(3, shown.count { it.matches(Regex("note_[abc]\\.pdf")) })
        assertFalse(shown.contains("readme.txt"))
        // A time of two digits, colon and two digits, and a date of two digits, a word and two
        // digits, must both appear among the row texts.
        assertTrue(shown.toString(), shown.any { it.matches(Regex("\\d\\d:\\d\\d")) } && shown.any { it.matches(Regex("\\d\\d \\w+ \\d\\d")) })

        // Keeps the first row's name, because row 0 shows another file once this one is deleted.
        val first = texts(row(saved, 0))[0]
        row(saved, 0).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val nav = sheet.findViewById<NavigationView>(R.id.nav)
        assertEquals(listOf("Open", "Delete"), (0 until nav.menu.size()).map { nav.menu.getItem(it).title.toString() })
        nav.menu.performIdentifierAction(R.id.open, 0)
        assertEquals("You need to download a PDF viewer", ShadowToast.getTextOfLatestToast())
        installViewer()
        row(saved, 0).performClick()
        ShadowDialog.getLatestDialog().findViewById<NavigationView>(R.id.nav).menu.performIdentifierAction(R.id.open, 0)
        viewerOpened(saved, File(folder, first))
        row(saved, 0).performClick()
        ShadowDialog.getLatestDialog().findViewById<NavigationView>(R.id.nav).menu.performIdentifierAction(R.id.delete, 0)
        idle()
        assertEquals("Deleted '$first'", ShadowToast.getTextOfLatestToast())
        assertFalse(File(folder, first).exists())

        // A long click enters selection mode with that row chosen; a plain click then adds a row
        // instead of opening its sheet.
        row(saved, 0).performLongClick()
        idle()
        assertTrue(texts(saved.window.decorView).contains("1 Selected"))
        row(saved, 1).performClick()
        idle()
        assertTrue(texts(saved.window.decorView).contains("2 Selected"))
        find(saved.window.decorView, "Delete")!!.performClick()
        idle()
        // Three PDFs, less the one deleted alone and the two selected, leaves none; readme.txt
        // remains.
        assertEquals(listOf("readme.txt"), folder.list()!!.toList())
        assertEquals(0, saved.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
    }

    @Test
    fun noSavedPdfs() {
        val saved = launch(SavedPDFActivity::class.java)
        allow(saved)
        assertTrue(texts(saved.window.decorView).contains("No saved PDFs"))
    }

    @Test
    fun storagePromptInterruptedOrRefusedAsksNoMoreAndAllowOpensTheViewer() {
        installViewer()
        // Both screens are launched before the loop and go through the same prompt sequence.
        for (screen in listOf(launch(PDFActivity::class.java), launch(AddPDFActivity::class.java))) {
            screen.findViewById<MyEditText>(R.id.content).setText("Milk")
            menu(screen, R.id.generate)
            tapOk()
            interrupt(screen)
            tapOk() // the explanation is shown again; its Ok asks again
            allow(screen, refused = Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // After a refusal the screen must not ask again, so the drained queue holds no new
            // permission request.
            assertEquals(0, requests(screen).count())
            tapOk()
            allow(screen)
            viewerOpened(screen, folder.listFiles()!!.single())
            // Removes the file and withdraws the grant so that the second screen starts from the
            // same state.
            folder.deleteRecursively()
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    @Test
    fun pdfThatCannotBeSavedShowsAnErrorAndNoViewer() {
        grantStorage()
        installViewer()
        // A plain file at the home folder's path stops the PDF folder from being created, so
        // saving fails even though storage is granted.
        File(Res.Storage.HOME).apply { parentFile!!.mkdirs() }.writeText("a file where the folder belongs")
        // The text comes in through the content extra rather than the editor.
        val pdf = launch(PDFActivity::class.java, Intent().putExtra("content", "Milk"))
        menu(pdf, R.id.generate)
        assertEquals("Could not save the PDF", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(pdf).nextStartedActivity)
    }

    @Test
    fun savedPdfsPromptInterruptedOrRefusedAsksNoMore() {
        val first = launch(SavedPDFActivity::class.java)
        // The screen asks for storage at launch; cancelling that request must not trigger another.
        interrupt(first)
        assertEquals(0, requests(first).count())
        val saved = launch(SavedPDFActivity::class.java)
        allow(saved, refused = Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertEquals(0, requests(saved).count())
    }
}
