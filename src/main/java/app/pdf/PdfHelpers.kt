/*
 * PdfHelpers gathers small stateless static helpers that each do one step: they pass an array or
 * text element at an index to a lambda, concatenate strings and numbers, build or fill a
 * StringBuilder, put fresh values into maps and PDF dictionaries, and call reflective or Play Core
 * methods. No helper keeps state between calls, so they can be called in any order. String
 * concatenation with a nullable left side, as in text + value, renders null as "null".
 */
package app.pdf

import android.graphics.Canvas
import android.net.Uri
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.play.core.internal.af
import com.google.android.play.core.tasks.i
import com.itextpdf.text.pdf.ByteBuffer
import com.itextpdf.text.pdf.CFFFont
import com.itextpdf.text.pdf.PdfArray
import com.itextpdf.text.pdf.PdfDictionary
import com.itextpdf.text.pdf.PdfName
import com.itextpdf.text.pdf.PdfNumber
import java.util.LinkedList

object PdfHelpers {
    /**
     * Reads the element at index first and then passes it to block, returning whatever block
     * returns; an index out of range throws before block runs.
     */
    @JvmStatic
    fun invokeWithUShort(array: UShortArray, index: Int, block: (UShort) -> Any?): Any? =
        block(array[index])

    @JvmStatic
    fun appendViewLabel(view: RecyclerView, builder: StringBuilder): String {
        // exceptionLabel() is package-private in RecyclerView, so it is reached reflectively.
        builder.append(RecyclerView::class.java.getDeclaredMethod("exceptionLabel").apply { isAccessible = true }.invoke(view))
        // Returns the builder's whole contents, so any text already in builder comes before the
        // label.
        return builder.toString()
    }

    /**
     * Linear remap, for example value 5, from 2, factor 3, offset 1 gives (5 - 2) * 3 + 1 = 10.
     */
    @JvmStatic
    fun mapRange(value: Float, from: Float, factor: Float, offset: Float): Float =
        (value - from) * factor + offset

    /**
     * A null value throws NullPointerException. A negative amount converts by two's complement, so
     * -1 becomes 4294967295u and the sum wraps modulo 2^32, which lowers value by 1.
     */
    @JvmStatic
    fun addToUInt(value: UInt?, amount: Int): UInt =
        value!! + amount.toUInt()

    /**
     * A null text gives "null" followed by the number, so (null, 7) yields "null7".
     */
    @JvmStatic
    fun joinWithInt(text: String?, value: Int): String =
        text + value

    @JvmStatic
    fun joinAroundInt(text: String?, value: Int, suffix: String?): String =
        text + value + suffix

    @JvmStatic
    fun joinWithUri(text: String?, uri: Uri?): String =
        text + uri

    /**
     * The fragment is rendered through its toString(), and a null fragment or suffix appears as
     * "null".
     */
    @JvmStatic
    fun joinAroundFragment(text: String?, fragment: Fragment?, suffix: String?): String =
        text + fragment + suffix

    @JvmStatic
    fun joinTwo(first: String?, second: String?): String =
        first + second

    @JvmStatic
    fun joinThree(first: String?, second: String?, third: String?): String =
        first + second + third

    /**
     * Mutates the caller's builder rather than a copy, and returns everything the builder holds
     * afterwards.
     */
    @JvmStatic
    fun appendTwo(builder: StringBuilder, first: String?, second: String?): String {
        builder.append(first)
        builder.append(second)
        return builder.toString()
    }

    /**
     * StringBuilder.append of a null String writes "null", so builderOf(null) holds "null" and not
     * an empty string.
     */
    @JvmStatic
    fun builderOf(text: String?): StringBuilder =
        StringBuilder().append(text)

    @JvmStatic
    fun builderWithInt(text: String?, value: Int, suffix: String?): StringBuilder =
        StringBuilder().append(text).append(value).append(suffix)

    @JvmStatic
    fun builderOfTwo(first: String?, second: String?): StringBuilder =
        StringBuilder().append(first).append(second)

    /**
     * The args are spread into c as varargs. The i returned is built with no arguments only after
     * c has returned, so an exception from c means nothing is returned.
     */
    @JvmStatic
    fun createTask(target: af, message: String?, args: Array<Any?>): i<Any?> {
        target.c(message, *args)
        return i()
    }

    /**
     * Replaces any value already under key with a new empty list. In a LinkedHashMap the key keeps
     * its first insertion position. The map holds the same list instance as the returned one, so
     * the caller's later additions appear in the map.
     */
    @JvmStatic
    fun <K, V> putNewListInLinkedMap(map: LinkedHashMap<K, in ArrayList<V>>, key: K): ArrayList<V> {
        val list = ArrayList<V>()
        map[key] = list
        return list
    }

    /**
     * Same as putNewListInLinkedMap for any mutable map; an earlier list under key is dropped.
     */
    @JvmStatic
    fun <K, V> putNewList(map: MutableMap<K, in ArrayList<V>>, key: K): ArrayList<V> {
        val list = ArrayList<V>()
        map[key] = list
        return list
    }

    /**
     * Class.forName and getConstructor throw if the nested class or its char constructor cannot be
     * found, and then nothing is added.
     */
    @JvmStatic
    fun addUInt8Item(c: Char, list: LinkedList<Any?>) {
        // Appends at the tail, so items keep the order in which they are added.
        // UInt8Item is a protected nested class of CFFFont, so it is built reflectively.
        list.addLast(Class.forName(CFFFont::class.java.name + "\$UInt8Item").getConstructor(Char::class.javaPrimitiveType).apply { isAccessible = true }.newInstance(c))
    }

    // Only the restore runs; the first and last values mark an inlined finally block.
    @JvmStatic
    fun restoreToCount(startMarker: Int, canvas: Canvas, saveCount: Int, endMarker: Int) {
        canvas.restoreToCount(saveCount)
    }

    @JvmStatic
    fun putNumber(value: Int, dictionary: PdfDictionary, key: PdfName?) {
        // The int is wrapped as a PdfNumber before it is stored under key.
        dictionary.put(key, PdfNumber(value))
    }

    @JvmStatic
    fun logFragment(message: String?, fragment: Fragment?, tag: String?) {
        // Logs at verbose level, and a null fragment appears as "null" in the message.
        Log.v(tag, message + fragment)
    }

    @JvmStatic
    fun putPdfName(name: String?, map: HashMap<String?, in PdfName>, key: String?) {
        // HashMap accepts a null key, so a null key stores the name under the null entry,
        // replacing any earlier one.
        map[key] = PdfName(name)
    }

    @JvmStatic
    fun putFloatArray(values: FloatArray, dictionary: PdfDictionary, key: PdfName?) {
        // The floats become a PdfArray of numbers, stored under key.
        dictionary.put(key, PdfArray(values))
    }

    /**
     * Writes the name's bytes before the text and returns the buffer for chaining.
     */
    @JvmStatic
    fun appendName(name: PdfName, buffer: ByteBuffer, text: String?): ByteBuffer =
        buffer.append(name.bytes).append(text)

    @JvmStatic
    fun invokeWithChar(text: CharSequence, index: Int, block: (Char) -> Any?): Any? =
        block(text[index])

    /**
     * The element arrives unsigned, so a stored byte 0xFF reaches block as 255u.
     */
    @JvmStatic
    fun invokeWithUByte(array: UByteArray, index: Int, block: (UByte) -> Any?): Any? =
        block(array[index])

    @JvmStatic
    fun invokeWithUInt(array: UIntArray, index: Int, block: (UInt) -> Any?): Any? =
        block(array[index])

    @JvmStatic
    fun invokeWithULong(array: ULongArray, index: Int, block: (ULong) -> Any?): Any? =
        block(array[index])
}
