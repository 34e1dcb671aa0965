/*
 * A multi-line EditText that restyles its own text by regular expression and can draw ruled lines
 * behind it. Twelve rule arrays, set only by setSyntaxBoldRules, drive twelve apply methods. Four
 * of them add bold, italic, strikethrough or underline spans to matches, and eight grey out
 * matches of the open and close tag rules. Every constructor registers a text-change listener that
 * calls highlight, which calls removeAllSpans and then runs all twelve passes in a fixed order.
 * onDraw paints the rules first and lets the superclass draw the text over them.
 */
package com.rensarix.notebook.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Editable
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.rensarix.notebook.R
import com.rensarix.notebook.shared.Shared
import java.util.regex.Pattern

class MyEditText : AppCompatEditText {

    /**
     * Filled by getLineBounds in onDraw; only its left and right edges are used, as the x range of
     * every ruled line.
     */
    private val rect = Rect()
    /**
     * Set to black fill-and-stroke in init; the stroke width keeps its default of 0, which Android
     * draws as a one-pixel hairline.
     */
    private var paint = Paint()
    /**
     * Each rule array stays empty until setSyntaxBoldRules puts one rule in it, so until then
     * highlight adds no spans.
     */
    private var syntaxItalicsRules : Array<SyntaxHighlightRule> = arrayOf()
    private var syntaxBoldRules : Array<SyntaxHighlightRule> = arrayOf()
    private var syntaxUnderlineRules : Array<SyntaxHighlightRule> = arrayOf()
    private var syntaxStrikeRules : Array<SyntaxHighlightRule> = arrayOf()
    private var syntaxOpenTagBold : Array<SyntaxHighlightRule> = arrayOf()
    private var syntaxCloseTagBold : Array<SyntaxHighlightRule> = arrayOf()
    private var syntaxOpenTagItalics : Array<SyntaxHighlightRule> = arrayOf()
    private var syntaxCloseTagItalics : Array<SyntaxHighlightRule> = arrayOf()
    private var syntaxOpenTagStrike : Array<SyntaxHighlightRule> = arrayOf()
    private var syntaxCloseTagStrike : Array<SyntaxHighlightRule> = arrayOf()
    private var syntaxOpenTagUnderline : Array<SyntaxHighlightRule> = arrayOf()
    private var syntaxCloseTagUnderline : Array<SyntaxHighlightRule> = arrayOf()



    constructor(context: Context) : super(context){
        this.addTextChangedListener(afterTextChanged {
            highlight()
        })
        init(null, 0)
    }

    /**
     * Text given through attrs is set by the superclass constructor before this listener exists,
     * so it is not highlighted until a later change.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.addTextChangedListener(afterTextChanged {
            highlight()
        })
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        this.addTextChangedListener(afterTextChanged {
            highlight()
        })
        init(attrs, defStyle)
    }

    /**
     * For each bold rule, compiles the regex again and bolds every non-overlapping match in turn.
     * A regex that fails to compile throws PatternSyntaxException out of the text-change callback.
     */
    private fun applySyntaxBold() {
        if (syntaxBoldRules.isEmpty()) return
        for (syntaxHighlightRule in syntaxBoldRules) {
            val pattern = Pattern.compile(syntaxHighlightRule.regex)
            val matcher = pattern.matcher(text!!)

            while (matcher.find()) {
                text?.setSpan(StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), 1)
            }
        }
    }
    /**
     * Scans the text as applySyntaxBold does, but colours each close-tag match grey. A
     * ForegroundColorSpan stacks with any StyleSpan on the same range.
     */
    private fun applySyntaxCloseBold() {
        if (syntaxBoldRules.isEmpty()) return
        for (syntaxHighlightRule in syntaxCloseTagBold) {
            val pattern = Pattern.compile(syntaxHighlightRule.regex)
            val matcher = pattern.matcher(text!!)

            while (matcher.find()) {
                text?.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorVeryGrey)), matcher.start(), matcher.end(), 1)
            }
        }
    }
    private fun applySyntaxCloseItalics() {
        if (syntaxBoldRules.isEmpty()) return
        for (syntaxHighlightRule in syntaxCloseTagItalics) {
            val pattern = Pattern.compile(syntaxHighlightRule.regex)
            val matcher = pattern.matcher(text!!)

            while (matcher.find()) {
                text?.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorVeryGrey)), matcher.start(), matcher.end(), 1)
            }
        }
    }
    private fun applySyntaxCloseStrike() {
        if (syntaxBoldRules.isEmpty()) return
        for (syntaxHighlightRule in syntaxCloseTagStrike) {
            val pattern = Pattern.compile(syntaxHighlightRule.regex)
            val matcher = pattern.matcher(text!!)

            while (matcher.find()) {
                text?.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorVeryGrey)), matcher.start(), matcher.end(), 1)
            }
        }
    }
    private fun applySyntaxCloseUnderline() {
        if (syntaxBoldRules.isEmpty()) return
        for (syntaxHighlightRule in syntaxCloseTagUnderline) {
            val pattern = Pattern.compile(syntaxHighlightRule.regex)
            val matcher = pattern.matcher(text!!)

            while (matcher.find()) {
                text?.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorVeryGrey)), matcher.start(), matcher.end(), 1)
            }
        }
    }
    /**
     * Italic counterpart of applySyntaxBold. A range matched by both a bold rule and an italic
     * rule gets both StyleSpans and renders bold italic.
     */
    private fun applySyntaxItalics() {
        if (syntaxItalicsRules.isEmpty()) return
        for (syntaxHighlightRule in syntaxItalicsRules) {
            val pattern = Pattern.compile(syntaxHighlightRule.regex)
            val matcher = pattern.matcher(text!!)

            while (matcher.find()) {
                text?.setSpan(StyleSpan(Typeface.ITALIC), matcher.start(), matcher.end(), 1)
            }
        }
    }
    private fun applySyntaxOpenBold() {
        if (syntaxBoldRules.isEmpty()) return
        for (syntaxHighlightRule in syntaxOpenTagBold) {
            val pattern = Pattern.compile(syntaxHighlightRule.regex)
            val matcher = pattern.matcher(text!!)

            while (matcher.find()) {
                text?.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorVeryGrey)), matcher.start(), matcher.end(), 1)
            }
        }
    }
    private fun applySyntaxOpenItalics() {
        if (syntaxBoldRules.isEmpty()) return
        for (syntaxHighlightRule in syntaxOpenTagItalics) {
            val pattern = Pattern.compile(syntaxHighlightRule.regex)
            val matcher = pattern.matcher(text!!)

            while (matcher.find()) {
                text?.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorVeryGrey)), matcher.start(), matcher.end(), 1)
            }
        }
    }
    private fun applySyntaxOpenStrike() {
        if (syntaxBoldRules.isEmpty()) return
        for (syntaxHighlightRule in syntaxOpenTagStrike) {
            val pattern = Pattern.compile(syntaxHighlightRule.regex)
            val matcher = pattern.matcher(text!!)

            while (matcher.find()) {
                text?.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorVeryGrey)), matcher.start(), matcher.end(), 1)
            }
        }
    }
    private fun applySyntaxOpenUnderline() {
        if (syntaxBoldRules.isEmpty()) return
        for (syntaxHighlightRule in syntaxOpenTagUnderline) {
            val pattern = Pattern.compile(syntaxHighlightRule.regex)
            val matcher = pattern.matcher(text!!)

            while (matcher.find()) {
                text?.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorVeryGrey)), matcher.start(), matcher.end(), 1)
            }
        }
    }

    /**
     * Strikes through each match of the strike rules, scanning as applySyntaxBold does.
     */
    private fun applySyntaxStrike() {
        if (syntaxItalicsRules.isEmpty()) return
        for (syntaxHighlightRule in syntaxStrikeRules) {
            val pattern = Pattern.compile(syntaxHighlightRule.regex)
            val matcher = pattern.matcher(text!!)

            while (matcher.find()) {
                text?.setSpan(StrikethroughSpan(), matcher.start(), matcher.end(), 1)
            }
        }
    }

    private fun applySyntaxUnderline() {
        if (syntaxItalicsRules.isEmpty()) return
        for (syntaxHighlightRule in syntaxUnderlineRules) {
            val pattern = Pattern.compile(syntaxHighlightRule.regex)
            val matcher = pattern.matcher(text!!)

            while (matcher.find()) {
                text?.setSpan(UnderlineSpan(), matcher.start(), matcher.end(), 1)
            }
        }
    }

    /**
     * Example, assuming a bold regex \*\*.+?\*\* and open and close regexes \*\*: in "a **b** c"
     * the bold pass spans 2..7 and the tag passes grey 2..4 and 5..7. The result is that b is bold
     * in the normal colour, while the asterisks are bold and grey.
     */
    private fun highlight() {
        this.text?.let { it.removeAllSpans() }
        applySyntaxBold()
        applySyntaxItalics()
        applySyntaxStrike()
        applySyntaxUnderline()
        applySyntaxOpenBold()
        applySyntaxCloseBold()
        applySyntaxOpenItalics()
        applySyntaxCloseItalics()
        applySyntaxOpenStrike()
        applySyntaxCloseStrike()
        applySyntaxOpenUnderline()
        applySyntaxCloseUnderline()

    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.color = Color.BLACK
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        // Counts the rows that fit the view height by integer division; for example, height 500
        // with lineHeight 48 gives 10.
        val rowCount: Int = height / lineHeight
        // Takes the larger of the row count and the line count, so an empty editor is still ruled
        // to its bottom and longer text is ruled past it. For example, 10 rows and 14 text lines
        // draw 14 rules.
        val linesToDraw: Int = if (lineCount > rowCount) lineCount else rowCount
        // first line baseline
        val firstLineY: Int = getLineBounds(0, rect)
        // Each rule lies 1 pixel below a baseline, starting at the first line's baseline and
        // stepping by lineHeight. The rules therefore follow the text only while every line has
        // the same height.
        var lineY: Int = firstLineY
        for (i in 0 until linesToDraw) {
            // The setting is read on every row; when it is false, nothing is drawn but lineY still
            // advances.
            if (Shared(context).isLineEnabled)
                canvas.drawLine(
                    rect.left.toFloat(),
                    lineY + 1f,
                    rect.right.toFloat(),
                    lineY + 1f,
                    paint
                )
            lineY += lineHeight
        }
        // Runs last so the text and cursor paint over the rules.
        super.onDraw(canvas)
    }
    /**
     * Takes at least 12 rules by position, one per array; fewer throws
     * ArrayIndexOutOfBoundsException, and any extra rules are ignored. Index 0 is bold, 1 italic,
     * 2 underline and 3 strikethrough, followed by open and close pairs at 4-5 bold, 6-7 italic,
     * 8-9 strike and 10-11 underline. The rules take effect at the next text change, since
     * highlight is not called here.
     */
    fun setSyntaxBoldRules(vararg rules: SyntaxHighlightRule) {
        syntaxBoldRules = arrayOf(rules[0])
        syntaxItalicsRules = arrayOf(rules[1])
        syntaxStrikeRules = arrayOf(rules[3])
        syntaxUnderlineRules = arrayOf(rules[2])
        syntaxOpenTagBold = arrayOf(rules[4])
        syntaxCloseTagBold = arrayOf(rules[5])
        syntaxOpenTagItalics = arrayOf(rules[6])
        syntaxCloseTagItalics = arrayOf(rules[7])
        syntaxOpenTagStrike = arrayOf(rules[8])
        syntaxCloseTagStrike = arrayOf(rules[9])
        syntaxOpenTagUnderline = arrayOf(rules[10])
        syntaxCloseTagUnderline = arrayOf(rules[11])
    }
}
