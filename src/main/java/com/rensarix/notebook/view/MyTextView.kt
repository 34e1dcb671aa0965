package com.rensarix.notebook.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.rensarix.notebook.shared.Shared

/**
 * Text view that computes the same ruled-line layout as the edit field but never draws the lines.
 */
class MyTextView : AppCompatTextView {

    /***Bounds of the first text line*/
    private val rect = Rect()

    /**Paint for the ruled lines*/
    private var paint = Paint()

    /**Default constructor*/
    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs:AttributeSet?) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs:AttributeSet?, defStyle:Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    private fun init(attrs:AttributeSet?, defStyle:Int) {
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.color = Color.BLACK
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas:Canvas) {
        // Whole rows that fit in the view. For example, a height of 400 with a lineHeight of 40
        // gives 10.
        val count = height / lineHeight
        /*There's a possibility that a newLine character has been added at the end of the last line.
        (ie. user pressed enter key at the end of the text),
        In this case, there exist a line under the one Android reports.
        To fix that problem, we take the max of "count" and "lineCount" as "linesToDraw"*/
        val linesToDraw = if (lineCount > count) lineCount else count
        // first line baseline
        val baseLine = getLineBounds(0, rect)
        var y:Int = baseLine
        // the lines are not drawn in this view, only the setting is read
        for (i in 0 until linesToDraw) {
            // The result is discarded, so the setting has no visible effect in this view.
            Shared(context).isLineEnabled
            y += lineHeight
        }
        // Only the parent's drawing reaches the canvas.
        super.onDraw(canvas)
    }
}
