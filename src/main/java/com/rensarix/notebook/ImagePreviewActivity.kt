/*
 * Shows one saved note with its picture. onCreate reads the image path, text, timestamp and id
 * from the launching Intent, turns the note's inline markers into HTML, and shows the timestamp as
 * separate time and date labels. Tapping the picture opens a borderless dialog at display size
 * with pinch-zoom. The edit menu item passes the same fields, stored in onCreate, to
 * ImageEditActivity.
 */
package com.rensarix.notebook

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat

import com.rensarix.notebook.shared.Shared
import com.rensarix.notebook.view.MyTextView

import java.text.SimpleDateFormat
import java.util.Date

import uk.co.senab.photoview.PhotoViewAttacher

class ImagePreviewActivity : AppCompatActivity() {

    /**
     * Epoch milliseconds from the "time" extra, or the current time when that extra is absent.
     */
    var time: Long = 0
    var simpleDateFormat: SimpleDateFormat? = null
    var simpleTimeFormat: SimpleDateFormat? = null
    var src: String? = null
    var mContent: String? = null
    var id: String? = null

    private fun applySyntaxBold(string: String): String {
        return string.replace("/*", "<b>").replace("*/", "</b>")
    }

    private fun applySyntaxItalics(string: String): String {
        return string.replace("/~", "<i>").replace("~/", "</i>")
    }

    private fun applySyntaxUnderline(string: String): String {
        return string.replace("/_", "<u>").replace("_/", "</u>")
    }

    private fun applySyntaxStrike(string: String): String {
        return string.replace("/-", "<strike>").replace("-/", "</strike>")
    }

    /**
     * Reuses the preview's drawable instead of decoding the file again; width and height come from
     * the display size in the click listener.
     */
    private fun loadPhoto(imageView: ImageView, width: Int, height: Int) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = dialog.window
        // A transparent window background leaves only the image visible in the dialog.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val mInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = mInflater.inflate(R.layout.custom_fullimage_dialog, findViewById(R.id.parent))
        val img = view.findViewById<ImageView>(R.id.image)

        img.setImageDrawable(imageView.drawable)
        img.layoutParams.width = width
        img.layoutParams.height = height

        // Enables pinch-zoom on the full-size image
        PhotoViewAttacher(img)

        // If laying out or showing the dialog throws, a toast appears instead of the dialog.
        try {
            img.requestLayout()
            dialog.setContentView(view)
            dialog.show()
        } catch (e: Exception) {
            Toast.makeText(applicationContext, "Full preview is not available in landscape mode", Toast.LENGTH_SHORT).show()
        }

    }

    @SuppressLint("SimpleDateFormat")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_preview)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val tvTime = findViewById<TextView>(R.id.time)
        val tvDate = findViewById<TextView>(R.id.date)
        val tvContent = findViewById<MyTextView>(R.id.content)
        val ivImage = findViewById<ImageView>(R.id.image)

        val shared = Shared(this)

        simpleDateFormat = SimpleDateFormat("dd MMM yyyy")
        simpleTimeFormat = SimpleDateFormat("HH:mm")

        src = intent.getStringExtra("src")
        // The content extra must be present, because onCreate dereferences mContent with !!.
        mContent = intent.getStringExtra("content")
        time = intent.getLongExtra("time", Date().time)
        id = intent.getStringExtra("id")

        // Markers are converted in the order bold, italics, underline, strike. Spaces then become
        // &nbsp; and newlines become <br> so the HTML parse keeps them. For example, "/~a b~/\n"
        // becomes "<i>a&nbsp;b</i><br>".
        tvContent.text = HtmlCompat.fromHtml(
            applySyntaxStrike(
                applySyntaxUnderline(
                    applySyntaxItalics(
                        applySyntaxBold(mContent!!)
                    )
                )
            )
                .replace(" ", "&nbsp;")
                .replace("\n", "<br>"),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        // The text size comes from Shared and is applied in sp, the default unit of this setter.
        tvContent.textSize = shared.textSize.toFloat()
        // The same timestamp fills both labels; HH gives a 24-hour clock.
        tvTime.text = simpleTimeFormat!!.format(time)
        tvDate.text = simpleDateFormat!!.format(time)

        setSupportActionBar(toolbar)
        val actionBar = supportActionBar!!
        actionBar.setHomeButtonEnabled(true)
        actionBar.setDisplayHomeAsUpEnabled(true)
        // decodeFile returns null for a missing or undecodable path, which leaves the image empty.
        ivImage.setImageBitmap(BitmapFactory.decodeFile(src))
        actionBar.title = "Memories"

        toolbar.setNavigationOnClickListener { finish() }

        ivImage.setOnClickListener {
            val display = windowManager.defaultDisplay
            val w = display.width
            val h = display.height
            loadPhoto(ivImage, w, h)
        }
    }

    /**
     * Reuses a shared toolbar menu and removes its convert and share entries.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.edit_text_toolbar_01, menu)
        menu.removeItem(R.id.convert)
        menu.removeItem(R.id.share)
        return true
    }

    /**
     * Returns true for every item, including ones this method does not handle.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.edit ->
                run {
                    val intent = Intent(applicationContext, ImageEditActivity::class.java)
                    intent.putExtra("id", id)
                    intent.putExtra("src", src)
                    intent.putExtra("content", mContent)
                    startActivity(intent)
                    // Closes the preview after opening the editor, so this screen does not stay on
                    // the back stack.
                    finish()
                }
        }

        return true
    }
}
