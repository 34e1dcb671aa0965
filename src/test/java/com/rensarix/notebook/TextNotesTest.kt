package com.rensarix.notebook

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.rensarix.notebook.database.UserDatabase
import com.rensarix.notebook.view.MyEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat

/** Text notes added, listed and searched, read, edited, starred and selected, from Home. */
@RunWith(RobolectricTestRunner::class)
class TextNotesTest {
    private val db get() = UserDatabase(RuntimeEnvironment.getApplication())

    private fun home() = follow(launch(LockActivity::class.java))

    /** Taps the Home tile named [name] and opens the screen it starts. */
    private fun tile(name: String): Activity {
        val home = home()
        val grid = home.findViewById<RecyclerView>(R.id.recycler_view)
        (0 until grid.childCount).map { grid.getChildAt(it) }.first { name in texts(it) }.performClick()
        return follow(home)
    }

    /** Opens the newest saved note from Home and taps Edit on it. */
    /** Home's text button opens the new-note screen. */
    private fun newNote(): Activity {
        val home = home()
        home.findViewById<View>(R.id.add_text).performClick()
        return follow(home)
    }

    private fun editFirstNote(): Activity {
        val list = tile("Saved Notes")
        rows(list)[0].performClick()
        val details = follow(list)
        click(details, R.id.edit)
        return follow(details)
    }

    private fun click(activity: Activity, id: Int) {
        idle()
        activity.onOptionsItemSelected(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id))
        idle()
    }

    private fun rows(list: Activity): List<View> {
        val recycler = list.findViewById<RecyclerView>(R.id.recycler_view)
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 480, 2000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    private fun titles(list: Activity) = rows(list).map { it.findViewById<TextView>(R.id.title).text.toString() }

    /** Rows of the notes table as "title|body|type|favourite", newest first. */
    private fun stored(): List<String> = db.notes!!.use { c ->
        generateSequence { if (c.moveToNext()) c else null }.map {
            "${it.getString(1)}|${it.getString(2)}|${it.getInt(it.getColumnIndex("type"))}|${it.getString(3)}"
        }.toList()
    }

    /** Selects [start, end) in the editor and picks a style from its selection menu, as the host does. */
    private fun style(editor: MyEditText, start: Int, end: Int, id: Int) {
        editor.setSelection(start, end)
        val callback = editor.customSelectionActionModeCallback
        val mode = editor.startActionMode(callback)!!
        callback.onActionItemClicked(mode, mode.menu.findItem(id))
        mode.finish()
    }

    private fun shared(activity: Activity): String {
        val chooser = shadowOf(activity).nextStartedActivity
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    private fun <T> spanOver(text: Spanned, word: String, type: Class<T>): List<T> {
        val at = text.indexOf(word)
        return text.getSpans(at, at + word.length, type).filter { text.getSpanStart(it) <= at && text.getSpanEnd(it) >= at + word.length }
    }

    @Test
    fun job4_addTextNotesFromHomeWithStyles() {
        for (name in listOf("First", "Second")) {
            val add = newNote()
            assertEquals(AddNoteActivity::class.java, add.javaClass)
            add.findViewById<EditText>(R.id.title).setText(name)
            val body = add.findViewById<MyEditText>(R.id.content)
            body.setText("a b c d")
            style(body, 6, 7, R.id.underline)
            style(body, 4, 5, R.id.strike)
            style(body, 2, 3, R.id.italic)
            style(body, 0, 1, R.id.bold)
            assertEquals("/*a*/ /~b~/ /-c-/ /_d_/", body.text.toString())
            val text = body.text!!
            assertTrue(spanOver(text, "/*a*/", StyleSpan::class.java).any { it.style == Typeface.BOLD })
            assertTrue(spanOver(text, "/~b~/", StyleSpan::class.java).any { it.style == Typeface.ITALIC })
            assertTrue(spanOver(text, "/-c-/", StrikethroughSpan::class.java).isNotEmpty())
            assertTrue(spanOver(text, "/_d_/", UnderlineSpan::class.java).isNotEmpty())
            click(add, R.id.save)
            assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast())
            assertTrue(add.isFinishing)
        }
        assertEquals(listOf("Second|/*a*/ /~b~/ /-c-/ /_d_/|0|0", "First|/*a*/ /~b~/ /-c-/ /_d_/|0|0"), stored())
    }

    @Test
    fun job5_savedNotesListsAllTypesNewestFirstAndSearches() {
        db.addText("First", "alpha", 1000)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/nowhere/v.m4a"), ShadowMediaPlayer.MediaInfo(65000, 0))
        db.addVoice("Voice memo", "/nowhere/v.m4a", 2000)
        db.addImage("/nowhere/i.png", 3000, "picture of beta")
        db.addText("Second", "beta", 4000)
        val list = tile("Saved Notes")
        assertEquals(MyNotesActivity::class.java, list.javaClass)
        assertEquals(listOf("Second", "picture of beta", "Voice memo", "First"), titles(list))
        val recycler = list.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf(0, 2, 1, 0), rows(list).map { recycler.getChildViewHolder(it).itemViewType })
        assertEquals("00:00/1:05", rows(list)[2].findViewById<TextView>(R.id.note).text.toString())

        idle()
        val search = list.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.app_bar_search).actionView as SearchView
        search.setQuery("beta", false)
        idle()
        assertEquals(setOf("Second", "picture of beta"), titles(list).toSet())
    }

    @Test
    fun job6_readTextNoteWithStylesShareEditAndPdf() {
        db.addText("Other", "not this", 1000)
        db.addText("Styled", "/*b*/ /~i~/ /_u_/ /-s-/", 1600000000000)
        val list = tile("Saved Notes")
        rows(list)[0].performClick()
        val details = follow(list)
        assertEquals(DetailsActivity::class.java, details.javaClass)
        assertEquals("Styled", details.findViewById<TextView>(R.id.title).text.toString())
        val content = details.findViewById<TextView>(R.id.content).text as Spanned
        assertEquals("b i u s", content.toString().replace('\u00a0', ' '))
        assertTrue(spanOver(content, "b", StyleSpan::class.java).any { it.style == Typeface.BOLD })
        assertTrue(spanOver(content, "i", StyleSpan::class.java).any { it.style == Typeface.ITALIC })
        assertTrue(spanOver(content, "u", UnderlineSpan::class.java).isNotEmpty())
        assertTrue(spanOver(content, "s", StrikethroughSpan::class.java).isNotEmpty())
        assertEquals(SimpleDateFormat("HH:mm").format(1600000000000), details.findViewById<TextView>(R.id.time).text)
        assertEquals(SimpleDateFormat("dd MMM yyyy").format(1600000000000), details.findViewById<TextView>(R.id.date).text)

        click(details, R.id.share)
        assertEquals("Title : Styled\n\nText : /*b*/ /~i~/ /_u_/ /-s-/", shared(details))
        click(details, R.id.pdf)
        val pdf = follow(details)
        assertEquals(PDFActivity::class.java, pdf.javaClass)
        assertTrue(pdf.findViewById<EditText>(R.id.content).text.toString().endsWith("Title: Styled\n\n___________________________\n/*b*/ /~i~/ /_u_/ /-s-/"))
        click(details, R.id.edit)
        val preview = follow(details)
        assertEquals(PreviewActivity::class.java, preview.javaClass)
        assertEquals("Styled", preview.findViewById<EditText>(R.id.title).text.toString())
    }

    @Test
    fun job7_editTextNoteSavesAndShares() {
        db.addText("Keep", "unchanged", 1000)
        db.addText("Old", "old text", 2000)
        val preview = editFirstNote()
        preview.findViewById<EditText>(R.id.title).setText("New")
        preview.findViewById<EditText>(R.id.content).setText("new text")
        click(preview, R.id.save)
        assertEquals("Updated Successfully", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("New|new text|0|0", "Keep|unchanged|0|0"), stored())
        click(preview, R.id.share)
        assertEquals("Title : New\n\nText : new text", shared(preview))
    }

    @Test
    fun job8_starTogglesFavouritesAndFavoritesListsThem() {
        db.addText("Plain", "p", 1000)
        db.addText("Loved", "l", 2000)
        val list = tile("Saved Notes")
        rows(list)[0].findViewById<View>(R.id.fav).performClick()
        assertEquals("Marked as favourites", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Loved|l|0|1", "Plain|p|0|0"), stored())

        val favourites = tile("Favorites")
        assertEquals(FavoritesActivity::class.java, favourites.javaClass)
        assertEquals(listOf("Loved"), titles(favourites))
        rows(favourites)[0].findViewById<View>(R.id.fav).performClick()
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Loved|l|0|0", "Plain|p|0|0"), stored())
    }

    @Test
    fun job9_longPressSelectsAndDeletes() {
        db.addText("One", "1", 1000)
        db.addText("Two", "2", 2000)
        db.addText("Three", "3", 3000)
        val list = tile("Saved Notes")
        rows(list)[0].performLongClick()
        idle()
        assertTrue("1 Selected" in texts(list.window.decorView))
        val menu = modeMenu(list)
        assertTrue(listOf(R.id.convert, R.id.edit, R.id.share).all { menu.findItem(it).isVisible })
        rows(list)[2].performClick()
        idle()
        assertTrue("2 Selected" in texts(list.window.decorView))
        assertFalse(listOf(R.id.convert, R.id.edit, R.id.share).any { menu.findItem(it).isVisible })
        menu.performIdentifierAction(R.id.delete, 0)
        idle()
        assertEquals(listOf("Two"), titles(list))
        assertEquals(listOf("Two|2|0|0"), stored())
    }

    /** The menu of the selection mode's bar, as the host shows it. */
    private fun modeMenu(activity: Activity): android.view.Menu {
        fun find(v: View): ActionMenuView? = if (v is ActionMenuView && v.menu.findItem(R.id.delete) != null) v
            else if (v is android.view.ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) } else null
        return find(activity.window.decorView)!!.menu
    }

    @Test
    fun emptyFieldsAreRefusedOnAddAndEdit() {
        val add = newNote()
        val title = add.findViewById<EditText>(R.id.title)
        title.setText("Title only")
        click(add, R.id.save)
        assertEquals("All fields are required", title.error)
        title.setText("")
        add.findViewById<EditText>(R.id.content).setText("Body only")
        click(add, R.id.save)
        assertEquals("All fields are required", title.error)
        assertFalse(add.isFinishing)
        assertEquals(emptyList<String>(), stored())

        db.addText("Kept", "body", 1000)
        val preview = editFirstNote()
        preview.findViewById<EditText>(R.id.content).setText("")
        click(preview, R.id.save)
        assertEquals("All fields are required", preview.findViewById<EditText>(R.id.title).error)
        assertEquals(listOf("Kept|body|0|0"), stored())
    }

    @Test
    fun backAsksBeforeDroppingUnsavedText() {
        val home = home()
        home.findViewById<View>(R.id.add_text).performClick()
        val untouched = follow(home)
        untouched.onBackPressed()
        assertTrue(untouched.isFinishing)
        assertNull(ShadowDialog.getLatestDialog())

        home.findViewById<View>(R.id.add_text).performClick()
        val add = follow(home)
        add.findViewById<EditText>(R.id.content).setText("draft")
        add.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Do you want to quit without saving?", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(add.isFinishing)
        add.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(add.isFinishing)
        assertEquals(emptyList<String>(), stored())

        db.addText("Loaded", "not changed", 1000)
        val preview = editFirstNote()
        preview.onBackPressed()
        assertTrue(preview.isFinishing)
    }

    @Test
    fun backStillAsksAfterARefusedSave() {
        val add = newNote()
        add.findViewById<EditText>(R.id.title).setText("Title only")
        click(add, R.id.save)
        add.onBackPressed()
        assertFalse(add.isFinishing)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        db.addText("Kept", "body", 1000)
        val preview = editFirstNote()
        preview.findViewById<EditText>(R.id.title).setText("")
        click(preview, R.id.save)
        preview.onBackPressed()
        assertFalse(preview.isFinishing)
        assertEquals("Do you want to quit without saving?",
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text)
    }

    @Test
    fun styleAppliesToASelectionMadeBackwards() {
        val add = newNote()
        val body = add.findViewById<MyEditText>(R.id.content)
        body.setText("a bc d")
        style(body, 4, 2, R.id.bold)
        assertEquals("a /*bc*/ d", body.text.toString())

        db.addText("Kept", "a bc d", 1000)
        val editor = editFirstNote().findViewById<MyEditText>(R.id.content)
        style(editor, 4, 2, R.id.italic)
        assertEquals("a /~bc~/ d", editor.text.toString())
    }

    @Test
    fun duplicateCheckMatchesTitleAndText() {
        db.addText("Title", "body", 1000)
        assertEquals(1, db.getDuplicates("Title", "body")!!.use { it.count })
        assertEquals(0, db.getDuplicates("Title", "other")!!.use { it.count })
    }

    @Test
    fun searchWithNoMatchShowsTheEmptyView() {
        db.addText("First", "alpha", 1000)
        val list = tile("Saved Notes")
        idle()
        val search = list.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.app_bar_search).actionView as SearchView
        search.setQuery("zzz", true)
        idle()
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.empty).visibility)
        assertEquals(View.GONE, list.findViewById<View>(R.id.recycler_view).visibility)
    }

    @Test
    fun favoritesShowsOnlyStarredOrItsEmptyText() {
        val empty = tile("Favorites")
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.empty).visibility)
        assertTrue("No Entries marked as Favorites" in texts(empty.window.decorView))

        db.addText("Plain", "p", 1000, 0)
        db.addText("Star", "s", 2000, 1)
        db.addImage("/nowhere/i.png", 3000, "starred picture", 0, 1)
        assertEquals(listOf("starred picture", "Star"), titles(tile("Favorites")))
    }

    @Test
    fun deletingSeveralRemovesRowsAndFiles() {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "i.png").apply { writeText("png") }
        db.addText("One", "1", 1000)
        db.addImage(file.path, 2000, "picture")
        db.addText("Three", "3", 3000)
        val list = tile("Saved Notes")
        rows(list)[1].performLongClick()
        rows(list)[0].performLongClick()
        idle()
        modeMenu(list).performIdentifierAction(R.id.delete, 0)
        idle()
        assertEquals(listOf("One"), titles(list))
        assertEquals(listOf("One|1|0|0"), stored())
        assertFalse(file.exists())
    }
}
