/*
 * Edits an existing note passed in by its id, title and content extras, saves it through
 * UserDatabase and shares it as plain text. Text watchers on both fields set changes to 1, a
 * successful save resets it to 0, and onBackPressed uses it to ask before leaving unsaved work.
 * The content field gets marker patterns for bold, italic, strike and underline, and StyleCallback
 * wraps a selection in those markers from the text selection menu. The fields are filled before
 * the watchers are attached, so loading the note does not count as a change, while styling a
 * selection does.
 */
package com.rensarix.notebook

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.rensarix.notebook.database.UserDatabase
import com.rensarix.notebook.shared.Shared
import com.rensarix.notebook.view.MyEditText
import com.rensarix.notebook.view.SyntaxHighlightRule

class PreviewActivity : AppCompatActivity() {

  internal var builder: AlertDialog.Builder? = null
  internal var title: EditText? = null
  internal var message: MyEditText? = null
  internal var toolbar: Toolbar? = null
  /**
   * 0 means unchanged since loading or the last successful save, and 1 means edited; no other
   * values are set.
   */
  internal var changes: Int = 0
  private var db: UserDatabase? = null

  private fun share(
    title: String,
    content: String
  ) {
    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "text/plain"
    // Example: the title Groceries and the content milk give "Title : Groceries", a blank line,
    // then "Text : milk".
    val shareBody = String.format("Title : %s\n\nText : %s", title, content)
    intent.putExtra(Intent.EXTRA_TEXT, shareBody)
    startActivity(Intent.createChooser(intent, "Share Text"))
  }

  override fun onBackPressed() {
    // The builder is reused, so each press sets the same buttons again before creating a new
    // dialog; setCancelable(false) keeps a tap outside from dismissing it without a choice.
    if (changes == 1) {
      builder!!.setCancelable(false)
      builder!!.setMessage("Do you want to quit without saving?")
      builder!!.setPositiveButton("Quit") { dialog, _ ->
        dialog.dismiss()
        // Quit discards the edits; nothing is saved on this path.
        finish()
      }
      builder!!.setNegativeButton("No") { dialog, _ -> dialog.dismiss() }
      val alert = builder!!.create()
      alert.show()
    } else {
      finish()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_preview)
    builder = AlertDialog.Builder(this)
    db = UserDatabase(applicationContext)
    title = findViewById(R.id.title)
    message = findViewById(R.id.content)
    toolbar = findViewById(R.id.toolbar)
    setSupportActionBar(toolbar)
    val actionBar = supportActionBar!!
    actionBar.setDisplayHomeAsUpEnabled(true)
    actionBar.setHomeButtonEnabled(true)
    actionBar.title = "Edit Note"
    // The toolbar's up arrow goes through the same unsaved-changes check as the back button.
    toolbar!!.setNavigationOnClickListener { onBackPressed() }

    // These fields are filled before the watchers below are added, so these setText calls leave
    // changes at 0.
    title!!.setText(intent.getStringExtra("title"))
    message!!.setText(intent.getStringExtra("content"))
    val shared = Shared(this)
    // The font size comes from Shared and applies only to the content field.
    message!!.textSize = shared.textSize.toFloat()
    title!!.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
      ) { // No need for this one, but the method must exist.
      }

      override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
      ) {
        changes = 1
      }

      override fun afterTextChanged(s: Editable?) { // No need for this one either.
      }
    })

    // Replaces the selection menu with StyleCallback's style menu.
    message!!.customSelectionActionModeCallback =
        StyleCallback()
    message!!.setSyntaxBoldRules(
        SyntaxHighlightRule(
            "/\\*(.*?)\\*/"
        ),
        SyntaxHighlightRule(
            "/~(.*?)~/"
        ),
        SyntaxHighlightRule(
            "/_(.*?)_/"
        ), SyntaxHighlightRule(
            "/-(.*?)-/"
        ), SyntaxHighlightRule(
            "/\\*"
        ),
        SyntaxHighlightRule(
            "\\*/"
        ), SyntaxHighlightRule(
            "/~"
        ),
        SyntaxHighlightRule(
            "~/"
        ), SyntaxHighlightRule(
            "/-"
        ),
        SyntaxHighlightRule(
            "-/"
        ),
        SyntaxHighlightRule(
            "_/"
        ),
        SyntaxHighlightRule(
            "/_"
        )
    )
    message!!.addTextChangedListener(object : TextWatcher {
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
        // Styling through StyleCallback also lands here, because it replaces the whole text.
        changes = 1
      }

      override fun afterTextChanged(editable: Editable?) { // NO OP
      }
    })
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.edit_text_toolbar, menu)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == R.id.save) {
      // Saving requires both a non-empty title and non-empty content.
      if (!TextUtils.isEmpty(title!!.text)) {
        if (!TextUtils.isEmpty(message!!.text)) {
          // The id extra is required here, and !! throws if the note was opened without one.
          val id: String? = intent.getStringExtra("id")
          // A false result keeps changes at 1 and shows no message, so back still asks before
          // quitting.
          if (db!!.updateText(
                  id!!,
                  title!!.text.toString(),
                  message!!.text.toString()
              )
          ) {
            changes = 0
            Toast.makeText(this, "Updated Successfully", Toast.LENGTH_SHORT)
                .show()
          }
        } else {
          title!!.error = "All fields are required"
        }
      } else {
        title!!.error = "All fields are required"
      }
    }
    if (item.itemId == R.id.share) {
      share(title!!.text.toString(), message!!.text.toString())
    }
    // Every item is reported as handled, including items that neither branch matches.
    return true
  }

  /**
   * Wraps the selected text in the same markers that the content field's patterns look for.
   */
  internal inner class StyleCallback : ActionMode.Callback {

    override fun onCreateActionMode(
      mode: ActionMode,
      menu: Menu
    ): Boolean {
      val inflater = mode.menuInflater
      inflater.inflate(R.menu.style, menu)
      // Drops the system select all entry from this menu.
      menu.removeItem(android.R.id.selectAll)
      return true
    }

    /**
     * Returning false tells the system the menu was not changed when it is refreshed.
     */
    override fun onPrepareActionMode(
      mode: ActionMode?,
      menu: Menu?
    ): Boolean = false

    override fun onActionItemClicked(
      mode: ActionMode?,
      item: MenuItem
    ): Boolean {
      // A selection made backwards has its start after its end, so the two are put in order.
      val min = minOf(message!!.selectionStart, message!!.selectionEnd)
      val max = maxOf(message!!.selectionStart, message!!.selectionEnd)
      // Works on a copy of the whole text and writes it back with setText.
      val style = SpannableStringBuilder(message!!.text)
      return when (item.itemId) {
        R.id.bold -> {
          val builder = StringBuilder("/*")
          builder.append(style.subSequence(min, max))

          style.replace(
              min, max,
              builder.append("*/").toString()
          )
          message!!.setText(style)
          true
        }
        R.id.italic -> {
          // Same steps as bold, with /~ and ~/ as the markers.
          val builder = StringBuilder("/~")
          builder.append(style.subSequence(min, max))
          style.replace(
              min, max,
              builder.append(
                  "~/"
              ).toString()
          )
          message!!.setText(style)
          true
        }
        R.id.strike -> {
          // Same steps, with /- and -/ as the markers.
          val builder =
            StringBuilder("/-")
          builder.append(style.subSequence(min, max))
          style.replace(
              min, max,
              builder.append("-/").toString()
          )
          message!!.setText(style)
          true
        }
        R.id.underline -> {
          // Same steps, with /_ and _/ as the markers.
          val builder =
            StringBuilder("/_")
          builder.append(style.subSequence(min, max))
          style.replace(
              min, max,
              builder.append("_/").toString()
          )
          message!!.setText(style)
          true
        }
        else -> false
      }
    }

    /**
     * Nothing to clean up, since the text was already rewritten.
     */
    override fun onDestroyActionMode(mode: ActionMode?) {}
  }
}
