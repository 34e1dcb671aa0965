/*
 * Lists the notes marked as favourites in UserDatabase in a RecyclerView, with an empty-state view
 * shown instead when there are none. update() reloads the list in onCreate and again on every
 * onResume, so on first launch it runs twice. It refills in place the one NotesArray that the
 * FavouritesAdapter received in onCreate and then notifies the adapter. After loading, it switches
 * which of the list and the empty view is visible.
 */
package com.rensarix.notebook

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensarix.notebook.adapter.FavouritesAdapter
import com.rensarix.notebook.arrays.NotesArray
import com.rensarix.notebook.database.UserDatabase
import com.rensarix.notebook.note.Note

class FavoritesActivity : AppCompatActivity() {

    /**
     * The adapter keeps this same instance, so it has to be cleared and refilled rather than
     * reassigned for the list to update.
     */
    var notes : NotesArray? = null
    var adapter : RecyclerView.Adapter<*>? = null
    var recyclerView : RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(applicationContext,R.color.colorGrey)
        }

        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeButtonEnabled(true)
        actionBar.title = "My Favorites"

        toolbar.setNavigationOnClickListener {
            finish()
        }

        notes = NotesArray()
        adapter = FavouritesAdapter(this, notes!!)
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView!!.setHasFixedSize(true)
        recyclerView!!.adapter = adapter
        recyclerView!!.layoutManager = LinearLayoutManager(this)

        update()

    }

    override fun onResume() {
        super.onResume()
        update()
    }

    @SuppressLint("SetTextI18n")
    fun update(){
        // Opens a new database helper on each call and closes it once the cursor is read.
        val database = UserDatabase(this)
        val cursor = database.getFavourites()

        // A null cursor leaves the list, the empty view and their visibility as they were.
        if (cursor != null){

            val empty = findViewById<View>(R.id.empty)
            val emptyText = empty.findViewById<TextView>(R.id.note)
            // Cleared before the refill so repeated calls from onResume do not duplicate entries.
            notes!!.clear()
            while (cursor.moveToNext()){
                val title = cursor.getString(cursor.getColumnIndex("title"))
                val content  = cursor.getString(cursor.getColumnIndex("body"))
                // The flag is read as a String, and only the exact value "1" counts as a
                // favourite.
                val favorite : String = cursor.getString(cursor.getColumnIndex("favourite"))
                val src  = cursor.getString(cursor.getColumnIndex("src"))
                val id = cursor.getInt(cursor.getColumnIndex("id"))
                val time = cursor.getLong(cursor.getColumnIndex("time"))
                val type = cursor.getInt(cursor.getColumnIndex("type"))

                // Rows are filtered again here, so any row the query returns with another flag
                // value is skipped.
                if (favorite == "1"){
                    // The !! on title, content and src requires those columns to be non-null for
                    // every favourite row.
                    val note = Note(id,type, title!!, content!!, favorite, src!!, time,false)
                    notes!!.add(note)
                    adapter!!.notifyDataSetChanged()
                }
            }

            cursor.close()
            database.close()
            emptyText.text = "No Entries marked as Favorites"

            // Exactly one of the list and the empty message is visible after each update.
            if (notes!!.size == 0){
                recyclerView!!.visibility = View.GONE
                empty.visibility = View.VISIBLE

            } else{
                empty.visibility = View.GONE
                recyclerView!!.visibility = View.VISIBLE
            }
        }

    }

}
