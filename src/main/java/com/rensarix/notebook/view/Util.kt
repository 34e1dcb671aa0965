/*
 * Text-editing helpers: a TextWatcher that runs one action after each edit, removal of formatting
 * spans from an Editable, and a dp-to-pixel conversion that uses the screen density.
 */
package com.rensarix.notebook.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan

/**
 * Only the after-change callback runs action. An action that edits the same text fires the watcher
 * again.
 */
fun afterTextChanged(action: () -> Unit): TextWatcher {
    return object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            action()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }
}

/**
 * Covers only these four span types across the whole text; other span types stay in place.
 */
fun Editable.removeAllSpans() {
    getSpans(0, length, ForegroundColorSpan::class.java).forEach {
        removeSpan(it)
    }
    getSpans(0, length, StrikethroughSpan::class.java).forEach {
        removeSpan(it)
    }
    getSpans(0, length, StyleSpan::class.java).forEach {
        removeSpan(it)
    }
    getSpans(0, length, UnderlineSpan::class.java).forEach {
        removeSpan(it)
    }
}

/**
 * The fraction is truncated, so 10 at density 2.75 gives 27.5 and then 27.
 */
fun Int.toDp(context: Context): Int {
    return  (this * context.resources.displayMetrics.density).toInt()
}
