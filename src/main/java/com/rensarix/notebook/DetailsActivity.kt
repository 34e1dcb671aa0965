/*
 * Shows one note passed in through the launching Intent's extras (title, content, time, id) and
 * renders its content as styled text by turning a small inline markup into HTML. The text size
 * comes from the Shared settings. The fields set in onCreate are reused by the menu handlers.
 * Share sends the raw title and content as plain text. Edit hands the note to PreviewActivity and
 * closes this screen. Pdf builds a formatted text block for PDFActivity.
 */
package com.rensarix.notebook

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.rensarix.notebook.shared.Shared
import com.rensarix.notebook.view.MyTextView
import java.text.SimpleDateFormat
import java.util.Date

class DetailsActivity : AppCompatActivity() {

    /**
     * Holds the raw extras, not the HTML, so share, edit and pdf all pass on the text with its
     * markup markers still in it.
     */
    var mTitle : String? = null
    var mContent : String? = null
    /**
     * Milliseconds since the epoch; when the Intent carries no "time" extra it is the moment
     * onCreate ran.
     */
    var time : Long = 0
    var id : Int = 0
    /**
     * Both formatters are created in onCreate, and the menu handlers dereference them with !!.
     */
    var simpleDateFormat : SimpleDateFormat? = null
    var simpleTimeFormat : SimpleDateFormat? = null

    private fun applySyntaxBold(text : String) : String{
        var t = text
        t = t.replace("/*", "<b>")
        return t.replace("*/", "</b>")
    }

    /**
     * Works the same way as applySyntaxBold, with /~ and ~/ mapped to <i> and </i>.
     */
    private fun applySyntaxItalics(text : String) : String{
        var t = text
        t = t.replace("/~", "<i>")
        return t.replace("~/", "</i>")
    }

    /**
     * Works the same way, with /- and -/ mapped to <strike> and </strike>.
     */
    private fun applySyntaxStrike(text : String) : String{
        var t = text
        t = t.replace("/-", "<strike>")
        return t.replace("-/", "</strike>")
    }

    /**
     * Works the same way, with /_ and _/ mapped to <u> and </u>.
     */
    private fun applySyntaxUnderline(text : String) : String{
        var t = text
        t = t.replace("/_", "<u>")
        return t.replace("_/", "</u>")
    }

    /**
     * Wraps an ACTION_SEND text/plain Intent in a chooser, so the user picks the receiving app on
     * each share.
     */
    private fun share(title: String?, content: String?){
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        val shareBody = "Title : $title\n\nText : $content"
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
        startActivity(Intent.createChooser(shareIntent, "Share Text"))
    }

    @SuppressLint("SimpleDateFormat")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)
        val content = findViewById<MyTextView>(R.id.content)
        val timeView = findViewById<TextView>(R.id.time)
        val date = findViewById<TextView>(R.id.date)
        val title = findViewById<TextView>(R.id.title)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Formats with the default locale: day, short month name and four-digit year for the date,
        // and 24-hour hours:minutes for the time.
        simpleDateFormat=SimpleDateFormat("dd MMM yyyy")
        simpleTimeFormat=SimpleDateFormat("HH:mm")
        mTitle = intent.getStringExtra("title")
        mContent = intent.getStringExtra("content")
        this.time = intent.getLongExtra("time",Date().time)
        id = intent.getIntExtra("id",0)
        timeView.text = simpleTimeFormat!!.format(this.time)
        date.text = simpleDateFormat!!.format(this.time)

        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        // The !! relies on setSupportActionBar having just installed the toolbar as the action
        // bar.
        actionBar!!.setHomeButtonEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        // Left blank because the title is shown in its own TextView below.
        actionBar.title = ""

        // Turn the note's markup (/* */, /~ ~/, /_ _/, /- -/) into HTML tags
        // The note's own <, > and & are escaped first, so they show as typed.
        var bold = applySyntaxBold(TextUtils.htmlEncode(mContent!!))
        // Each pass works on the output of the previous one, so the finished string holds all four
        // kinds of tag.
        var italics = applySyntaxItalics(bold)
        var underline = applySyntaxUnderline(italics)
        var strike = applySyntaxStrike(underline)

        // The title is set as plain text, so markers in it are shown literally.
        title.text = mTitle
        // Spaces become &nbsp; and newlines become <br> after the tag replacements, so the tags
        // themselves keep no spaces and the HTML parser does not collapse the note's own spacing
        // or line breaks.
        content.text = HtmlCompat.fromHtml(strike.replace(" ","&nbsp;").replace("\n","<br>"),HtmlCompat.FROM_HTML_MODE_LEGACY)

        val shared = Shared(this)
        // Applies the size stored in Shared every time the screen is created.
        content.setTextSize(shared.textSize.toFloat())

        toolbar.setNavigationOnClickListener {
            finish()
        }

        // Clearing translucency and enabling system bar backgrounds must both happen before
        // statusBarColor has any visible effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(applicationContext,R.color.colorGrey)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.edit_text_toolbar_01, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {

            item.itemId == R.id.share -> share(mTitle, mContent)

            item.itemId == R.id.edit -> {

                val i = Intent(applicationContext, PreviewActivity::class.java)
                // The id goes out as a String even though it arrived as an Int.
                i.putExtra("id", id.toString())
                i.putExtra("title", mTitle)
                i.putExtra("content", mContent)
                startActivity(i)
                // Finishing here drops this screen from the back stack, so leaving the editor does
                // not return to the pre-edit text.
                finish()
            }

            item.itemId == R.id.pdf -> {
                val i = Intent(applicationContext, PDFActivity::class.java)
                // Produces time, date, a blank line, the title and a rule line, then the raw
                // content with its markers unconverted.
                val text = String.format("Time: %s\nDate: %s\n\nTitle: %s\n\n___________________________\n%s",
                    simpleTimeFormat!!.format(time),simpleDateFormat!!.format(time),mTitle,mContent)
                i.putExtra("content", text)
                startActivity(i)
            }
        }
        return true
    }




}
