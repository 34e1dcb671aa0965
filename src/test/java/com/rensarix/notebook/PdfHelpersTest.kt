/*
 * Checks the small PdfHelpers functions one group at a time: unsigned arithmetic, index-checked
 * lambda calls, string joins and builders, map writes, iText dictionary and buffer writes, list
 * appends, task creation and canvas restoring. Most tests call a helper directly and compare its
 * result or the argument it changed. The last test instead drives the selection menu of
 * CameraActivity's editor through its action mode callback. Robolectric runs the tests so that
 * real Uri, RecyclerView and Canvas objects can be made.
 */
package com.rensarix.notebook

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.pdf.PdfHelpers
import com.google.android.play.core.internal.af
import com.itextpdf.text.pdf.ByteBuffer
import com.itextpdf.text.pdf.PdfArray
import com.itextpdf.text.pdf.PdfDictionary
import com.itextpdf.text.pdf.PdfName
import com.itextpdf.text.pdf.PdfNumber
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenuItem
import java.util.LinkedList

@RunWith(RobolectricTestRunner::class)
class PdfHelpersTest {
    /**
     * Passes only when call throws IndexOutOfBoundsException or one of its subclasses, such as the
     * string or array variants. The AssertionError from fail is not caught, and any other
     * exception escapes, so both of those cases fail the test.
     */
    private fun assertOutOfBounds(call: () -> Unit) {
        try {
            call()
            fail("expected IndexOutOfBoundsException")
        } catch (e: IndexOutOfBoundsException) {
        }
    }

    @Test
    fun numberAndUnsignedHelpers() {
        assertEquals(10f, PdfHelpers.mapRange(5f, 2f, 3f, 1f), 0f)
        // The expected values require wraparound: 5 plus -1 gives 4, and UInt.MAX_VALUE plus 1
        // comes round to 0 instead of throwing.
        assertEquals(4u, PdfHelpers.addToUInt(5u, -1))
        assertEquals(0u, PdfHelpers.addToUInt(UInt.MAX_VALUE, 1))
        // Each invokeWith helper reads the element at the index and returns what the lambda gives
        // for it; the UInt case doubles 4 to 8, so the result must be the lambda's and not the
        // element.
        assertEquals(2.toUShort(), PdfHelpers.invokeWithUShort(ushortArrayOf(1u, 2u), 1) { it })
        assertEquals('b', PdfHelpers.invokeWithChar("ab", 1) { it })
        assertEquals(3.toUByte(), PdfHelpers.invokeWithUByte(ubyteArrayOf(3u), 0) { it })
        assertEquals(8u, PdfHelpers.invokeWithUInt(uintArrayOf(4u), 0) { it * 2u })
        assertEquals(5uL, PdfHelpers.invokeWithULong(ulongArrayOf(5uL), 0) { it })
        // An index one past the end, a negative index and any index into an empty array must all
        // throw rather than be clamped or ignored.
        assertOutOfBounds { PdfHelpers.invokeWithUShort(ushortArrayOf(1u), 1) { it } }
        assertOutOfBounds { PdfHelpers.invokeWithChar("a", -1) { it } }
        assertOutOfBounds { PdfHelpers.invokeWithUByte(ubyteArrayOf(), 0) { it } }
        assertOutOfBounds { PdfHelpers.invokeWithUInt(uintArrayOf(1u), 2) { it } }
        assertOutOfBounds { PdfHelpers.invokeWithULong(ulongArrayOf(1uL), 1) { it } }
    }

    @Test
    fun joinsAndBuilders() {
        // A null part is written as the text null, as StringBuilder.append does.
        assertEquals("null3", PdfHelpers.joinWithInt(null, 3))
        assertEquals("a3b", PdfHelpers.joinAroundInt("a", 3, "b"))
        assertEquals("at file:///x", PdfHelpers.joinWithUri("at ", Uri.parse("file:///x")))
        assertEquals("anullb", PdfHelpers.joinAroundFragment("a", null, "b"))
        assertEquals("ab", PdfHelpers.joinTwo("a", "b"))
        assertEquals("abnull", PdfHelpers.joinThree("a", "b", null))
        assertEquals("xab", PdfHelpers.appendTwo(StringBuilder("x"), "a", "b"))
        assertEquals("/*", PdfHelpers.builderOf("/*").toString())
        assertEquals("a1b", PdfHelpers.builderWithInt("a", 1, "b").toString())
        assertEquals("ab", PdfHelpers.builderOfTwo("a", "b").toString())

        val view = RecyclerView(RuntimeEnvironment.getApplication())
        // The builder's text must be followed by a space, then text containing adapter: and
        // layout:; only those labels are checked, since a bare RecyclerView has no adapter set.
        val label = PdfHelpers.appendViewLabel(view, StringBuilder("label:"))
        assertTrue(label, label.startsWith("label: ") && label.contains("adapter:") && label.contains("layout:"))
    }

    @Test
    fun mapHelpers() {
        val linked = LinkedHashMap<String, ArrayList<Int>>()
        // The returned list must be the very instance stored under the key, so a caller can fill
        // it after the call.
        val list = PdfHelpers.putNewListInLinkedMap<String, Int>(linked, "k")
        assertSame(list, linked["k"])
        val map = HashMap<String, ArrayList<Int>>()
        map["k"] = arrayListOf(1)
        // An existing entry is replaced by a new empty list: the [1] stored before is gone
        // afterwards.
        assertTrue(PdfHelpers.putNewList<String, Int>(map, "k").isEmpty() && map["k"]!!.isEmpty())
        val names = HashMap<String?, PdfName>()
        // Arguments go value, map, key; a second write to the same key overwrites the first.
        PdfHelpers.putPdfName("First", names, "k")
        PdfHelpers.putPdfName("Second", names, "k")
        assertEquals(PdfName("Second"), names["k"])
    }

    @Test
    fun iTextAndTaskHelpers() {
        val dictionary = PdfDictionary()
        PdfHelpers.putNumber(7, dictionary, PdfName.COUNT)
        assertEquals(7, (dictionary.get(PdfName.COUNT) as PdfNumber).intValue())
        PdfHelpers.putFloatArray(floatArrayOf(1f, 2f), dictionary, PdfName.MEDIABOX)
        assertEquals(2, (dictionary.get(PdfName.MEDIABOX) as PdfArray).size())
        // The name is written with its leading slash, and the string follows unchanged.
        assertEquals("/Type text", PdfHelpers.appendName(PdfName.TYPE, ByteBuffer(), " text").toString())

        val items = LinkedList<Any?>(listOf("first"))
        // The new item goes to the end of the list; the test reads its public value field by
        // reflection.
        PdfHelpers.addUInt8Item('z', items)
        assertEquals(2, items.size)
        assertEquals("UInt8Item", items.last!!.javaClass.simpleName)
        assertEquals('z', items.last!!.javaClass.getField("value").apply { isAccessible = true }.get(items.last))

        val calls = ArrayList<String>()
        // Records each call to c with its message and arguments, so the test can see what
        // createTask passes on.
        val target = object : af() {
            override fun c(message: String, vararg args: Any?): Int {
                calls.add(message + args.toList())
                return 0
            }
        }
        val first = PdfHelpers.createTask(target, "load %s", arrayOf("a"))
        val second = PdfHelpers.createTask(target, "load %s", arrayOf("b"))
        // Each createTask call reaches c once, with the format string still unformatted and the
        // arguments as given; the two tasks must be distinct objects.
        assertEquals(listOf("load %s[a]", "load %s[b]"), calls)
        assertNotSame(first, second)

        val canvas = Canvas(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888))
        val saved = canvas.save()
        canvas.save()
        // Two saves sit above saved; restoring to saved pops both of them.
        PdfHelpers.restoreToCount(0, canvas, saved, 0)
        assertEquals(saved, canvas.saveCount)
    }

    @Test
    fun cameraStyleMenuWrapsSelectionInMarkers() {
        val camera = launch(CameraActivity::class.java)
        val message = camera.findViewById<EditText>(R.id.content)
        val callback = message.customSelectionActionModeCallback
        for ((id, expected) in listOf(R.id.bold to "a /*note*/", R.id.italic to "a /~note~/",
                R.id.strike to "a /-note-/", R.id.underline to "a /_note_/")) {
            message.setText("a note")
            // Selection 2 to 6 covers exactly note in a note, so the markers must land around that
            // word and leave the leading a and space alone.
            message.setSelection(2, 6)
            // The action mode passed is null, so the callback must handle these items without it
            // and report them as handled by returning true.
            assertTrue(callback.onActionItemClicked(null, RoboMenuItem(id)))
            assertEquals(expected, message.text.toString())
        }
    }
}
