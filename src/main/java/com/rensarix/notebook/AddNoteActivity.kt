/*
 * Lets the user write a new note with a title and body, mark parts of the body with inline style
 * markers, and save it to the database. onCreate wires the views, toolbar, status bar colour, text
 * size, the selection style menu and the highlighting rules, then adds two text watchers that set
 * the changes flag. onBackPressed reads that flag to decide whether to ask before leaving. The
 * save menu item writes the title, body and current time through db.addText and clears the flag
 * before closing. StyleCallback puts the same marker pairs into the text that the highlighting
 * patterns look for.
 */
package com.rensarix.notebook

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.rensarix.notebook.database.UserDatabase
import com.rensarix.notebook.shared.Shared
import com.rensarix.notebook.view.MyEditText
import com.rensarix.notebook.view.SyntaxHighlightRule
import java.util.Date

class AddNoteActivity : AppCompatActivity() {

    private lateinit var title: EditText
    private lateinit var message: MyEditText
    private lateinit var db: UserDatabase
    internal var toolbar: Toolbar? = null
    internal var builder: AlertDialog.Builder? = null
    /**
     * Unsaved-edit flag: 0 means nothing has changed since the screen opened or was saved, and 1
     * means the title or body was edited; onBackPressed reads it.
     */
    internal var changes = 0

    /**
     * With pending edits, shows a confirm dialog built from the builder made in onCreate, where
     * "Quit" finishes and "No" only closes the dialog; setCancelable(false) means only these
     * buttons can close it. Without edits the activity finishes at once.
     */
    override fun onBackPressed() {
        if (changes == 1) {
            builder!!.setCancelable(false)
            builder!!.setMessage("Do you want to quit without saving?")
            builder!!.setPositiveButton("Quit", object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    di.dismiss()
                    finish()
                }
            })
            builder!!.setNegativeButton("No", object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    di.dismiss()
                }
            })
            builder!!.create().show()
        } else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_note)
        // The builder must exist before onBackPressed can run, which the toolbar navigation
        // listener below makes possible.
        builder = AlertDialog.Builder(this)
        db = UserDatabase(applicationContext)
        title = findViewById(R.id.title)
        message = findViewById(R.id.content)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        assert(actionBar != null)
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeButtonEnabled(true)
        actionBar.title = "Add Note"
        // Sends the toolbar's up arrow through onBackPressed, so the unsaved-changes check applies
        // there as well as to the system back button.
        toolbar!!.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The translucent status flag is cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is
            // added because setStatusBarColor only takes effect once the window draws the system
            // bar background itself.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(applicationContext, R.color.colorGrey))
        }
        val shared = Shared(this)
        message.setTextSize(shared.textSize.toFloat())
        // Replaces the default selection action bar with StyleCallback's menu of style items.
        message.setCustomSelectionActionModeCallback(StyleCallback())

        message.setSyntaxBoldRules(
            //bold
            SyntaxHighlightRule("/\\*(.*?)\\*/"),
            //italic
            SyntaxHighlightRule("/~(.*?)~/"),
            //underline
            SyntaxHighlightRule("/_(.*?)_/"),
            //strikethrough
            SyntaxHighlightRule("/-(.*?)-/"),

            // bare markers
            SyntaxHighlightRule("/\\*"),
            SyntaxHighlightRule("\\*/"),
            SyntaxHighlightRule("/~"),
            SyntaxHighlightRule("~/"),
            SyntaxHighlightRule("/-"),
            SyntaxHighlightRule("-/"),
            SyntaxHighlightRule("_/"),
            SyntaxHighlightRule("/_")
        )
        // Both watchers set changes to 1 on any edit, including the setText done by StyleCallback.
        // Typing never resets the flag, so undoing an edit still counts as a change.
        title.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                changes = 1
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        message.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                changes = 1
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.add_text_toolbar, menu)
        return true
    }

    /**
     * Returns true for every item, so no menu item reaches the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.save -> {

                // Both fields must be non-empty. The error is always shown on the title field,
                // even when only the body is empty.
                if (!TextUtils.isEmpty(title.text) && !TextUtils.isEmpty(message.text)) {
                    // Date().time is the save moment in epoch milliseconds. If addText returns
                    // false, nothing happens: the activity stays open and no message is shown.
                    if(db.addText(
                        title.text.toString(), message.text.toString(), Date().time
                    )
                    ) {
                        changes = 0
                        Toast.makeText(this, "Saved Successfully", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                } else {
                    title.error = "All fields are required"
                }
            }
            else -> {
            }
        }
        return true
    }

    /**
     * Action-mode callback for text selection in the body. Each style item rewrites the selected
     * range with its markers around it.
     */
    inner class StyleCallback internal constructor() : ActionMode.Callback {
        /**
         * Adds the style items to the selection menu and takes Select All out. Returning true lets
         * the mode start.
         */
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val inflater = mode.menuInflater
            inflater.inflate(R.menu.style, menu)
            menu.removeItem(android.R.id.selectAll)
            return true
        }

        /**
         * Returning false tells the system the menu was not changed.
         */
        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode?) {}

        // wraps the selected text in the chosen style's markers
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
            // If nothing is selected, start equals end, and the result is an empty pair of markers
            // placed at the cursor.
            // A selection made backwards has its start after its end, so the two are put in order.
            val start = minOf(message.getSelectionStart(), message.getSelectionEnd())
            val end = maxOf(message.getSelectionStart(), message.getSelectionEnd())
            val text = message.getText()
            val spannableStringBuilder = SpannableStringBuilder(text)
            var sb: StringBuilder? = null
            when (item.itemId) {
                R.id.bold -> {
                    sb = StringBuilder("/*")
                        .append(spannableStringBuilder.subSequence(start, end)).append("*/")
                }
                R.id.italic -> {
                    sb =
                        StringBuilder("/~")
                            .append(spannableStringBuilder.subSequence(start, end))
                            .append("~/")
                }
                R.id.strike -> {
                    sb = StringBuilder("/-")

                        .append(spannableStringBuilder.subSequence(start, end))
                        .append("-/")
                }
                R.id.underline -> {
                    sb = StringBuilder("/_")
                        .append(spannableStringBuilder.subSequence(start, end))
                        .append("_/")
                }
            }
            // Any item that is not one of the four styles returns false, so the system handles it,
            // as it does for cut, copy and paste.
            if (sb == null) {
                return false
            }
            spannableStringBuilder.replace(start, end, sb.toString())
            message.setText(spannableStringBuilder)
            return true
        }
    }


}
