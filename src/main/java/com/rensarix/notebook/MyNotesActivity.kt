/*
 * Shows the saved notes as a list, reloading them from UserDatabase and narrowing them as the user
 * types in the toolbar search box. onCreate builds one NotesArray, gives it to NotesAdapter and
 * attaches both to the RecyclerView. update and search then clear and refill that same array from
 * a database cursor and notify the adapter, so the adapter must keep that single array. Each
 * refill also switches between the list and an empty-state view depending on whether any rows came
 * back. Menu items open the screens for adding text or voice notes.
 */
package com.rensarix.notebook

import android.app.SearchManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensarix.notebook.adapter.NotesAdapter
import com.rensarix.notebook.arrays.NotesArray
import com.rensarix.notebook.database.UserDatabase
import com.rensarix.notebook.note.Note

class MyNotesActivity : AppCompatActivity() {
    var recyclerView: RecyclerView? = null
    /**
     * Shared with the adapter and only mutated in place, so the adapter always shows the current
     * contents.
     */
    var notes: NotesArray? = null
    var adapter: RecyclerView.Adapter<*>? = null
    /**
     * Rebuilds the list from the rows db.getFilter returns for key; when the cursor is null, the
     * list and view visibility stay as they were.
     */
    private fun search(key: String) {
        val db = UserDatabase(applicationContext)
        val cursor = db.getFilter(key)
        if (cursor != null) {
            // Cleared first so results replace the previous list instead of being appended to it.
            notes!!.clear()
            while (cursor.moveToNext()) {
                val title = cursor.getString(cursor.getColumnIndex("title"))
                val body = cursor.getString(cursor.getColumnIndex("body"))
                val favourite =
                    cursor.getString(cursor.getColumnIndex("favourite"))
                val src = cursor.getString(cursor.getColumnIndex("src"))
                val id = cursor.getInt(cursor.getColumnIndex("id"))
                val time = cursor.getLong(cursor.getColumnIndex("time"))
                val type = cursor.getInt(cursor.getColumnIndex("type"))
                // The string columns are forced non-null, so a row with a null title, body,
                // favourite or src throws here; the last argument is false for every loaded note.
                val note = Note(id, type, title!!, body!!, favourite!!, src!!, time, false)
                notes!!.add(note)
                adapter!!.notifyDataSetChanged()
            }
            cursor.close()
            // Zero rows hides the RecyclerView and shows R.id.empty; one or more rows does the
            // reverse.
            val empty = findViewById<View>(R.id.empty)
            if (notes!!.size == 0) {
                recyclerView!!.visibility = View.GONE
                empty.visibility = View.VISIBLE
            } else {
                empty.visibility = View.GONE
                recyclerView!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Same refill as search, but reads every row from db.notes with no filter.
     */
    private fun update() {
        val db = UserDatabase(applicationContext)
        val cursor = db.notes
        if (cursor != null) {
            notes!!.clear()
            while (cursor.moveToNext()) {
                val title = cursor.getString(cursor.getColumnIndex("title"))
                val body = cursor.getString(cursor.getColumnIndex("body"))
                val favourite =
                    cursor.getString(cursor.getColumnIndex("favourite"))
                val src = cursor.getString(cursor.getColumnIndex("src"))
                val id = cursor.getInt(cursor.getColumnIndex("id"))
                val time = cursor.getLong(cursor.getColumnIndex("time"))
                val type = cursor.getInt(cursor.getColumnIndex("type"))
                val note = Note(id, type, title!!, body!!, favourite!!, src!!, time, false)
                notes!!.add(note)
                adapter!!.notifyDataSetChanged()
            }

            cursor.close()
            val empty = findViewById<View>(R.id.empty)
            if (notes!!.size == 0) {
                recyclerView!!.visibility = View.GONE
                empty.visibility = View.VISIBLE
            } else {
                empty.visibility = View.GONE
                recyclerView!!.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_notes)

        // setting up the toolbar components
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionbar = supportActionBar!!
        actionbar.setDisplayHomeAsUpEnabled(true)
        actionbar.setHomeButtonEnabled(true)
        actionbar.title = "My Notes"
        toolbar.setNavigationOnClickListener { finish() }

        // The translucent flag is cleared and system-bar background drawing is enabled so that the
        // status bar colour set below takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor =
                ContextCompat.getColor(applicationContext, R.color.colorGrey)
        }
        // The array and adapter exist before update runs, so the first load reaches the list.
        notes = NotesArray()
        adapter = NotesAdapter(this, notes!!)
        recyclerView = findViewById(R.id.recycler_view)
        // Setup is skipped when the layout has no R.id.recycler_view.
        if (recyclerView != null) {
            recyclerView!!.setHasFixedSize(true)
            recyclerView!!.isNestedScrollingEnabled = false
            recyclerView!!.adapter = adapter
            recyclerView!!.layoutManager = LinearLayoutManager(applicationContext)
        }
        // Fills the list on first creation; onResume loads it again.
        update()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        val menuItem = menu.findItem(R.id.app_bar_search)
        val searchView = menuItem.actionView as SearchView
        val searchManager = getSystemService(SEARCH_SERVICE) as SearchManager
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.isSubmitButtonEnabled = true
        // Both callbacks run search, so the list is filtered on every keystroke as well as on
        // submit; returning false leaves the SearchView's own handling in place.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                search(newText)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                search(query)
                return false
            }
        })
        return true
    }

    /**
     * Returns true for every item, including ones neither branch matches.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.add_text -> {
                startActivity(Intent(this@MyNotesActivity, AddNoteActivity::class.java))
            }
            R.id.add_voice -> {
                startActivity(Intent(this@MyNotesActivity, VoiceRecorderActivity::class.java))
            }
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // Reloads whenever the screen returns to the foreground, so notes saved in the add screens
        // appear without restarting this activity.
        update()
    }
}
