/*
 * Binds a list of notes into a RecyclerView with three row layouts (text, voice, image) chosen by
 * each note's type, and also serves as the contextual action-mode callback for multi-selection. A
 * long click starts the action mode through the hosting FavoritesActivity. From then on, clicks
 * toggle selection, kept both as positions in selectedItems and as a flag on each Note, until
 * onDestroyActionMode clears both. Menu actions read the first selected position to open an
 * editor, PDF or share screen, or they delete notes from UserDatabase, from the list and, for
 * non-text notes, from the file at src. Voice rows keep a MediaPlayer in the play button's tag,
 * and one shared Handler drives the progress text of the player started last.
 */
package com.rensarix.notebook.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.view.ActionMode
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.rensarix.notebook.DetailsActivity
import com.rensarix.notebook.FavoritesActivity
import com.rensarix.notebook.ImageEditActivity
import com.rensarix.notebook.ImagePreviewActivity
import com.rensarix.notebook.PDFActivity
import com.rensarix.notebook.PreviewActivity
import com.rensarix.notebook.R
import com.rensarix.notebook.VoiceEditRecorderActivity
import com.rensarix.notebook.arrays.NotesArray
import com.rensarix.notebook.database.UserDatabase
import com.rensarix.notebook.note.Note
import com.rensarix.notebook.viewholder.NotesViewHolder

import java.io.File
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

/**
 * The adapter removes items from the NotesArray it was given, so the caller's list object changes
 * too. The context must be a FavoritesActivity for the long-click cast to succeed.
 */
class FavouritesAdapter(private val context: Context, private val notes: NotesArray) : RecyclerView.Adapter<NotesViewHolder>(), ActionMode.Callback {

    /**
     * True from the first long click until onDestroyActionMode. While it is set, row clicks toggle
     * selection instead of opening the note, and bind attaches no new star listener.
     */
    private var multiSelected: Boolean = false
    /**
     * Set in onCreateActionMode. selectItem dereferences it with !!, so selection has to happen
     * after the mode has been created.
     */
    private var mMode: ActionMode? = null
    private var mMenu: Menu? = null

    private val userDatabase = UserDatabase(context)
    /**
     * Latest progress runnable, kept in a field so a new play click can cancel the previous chain
     * and so the runnable can re-post itself by reference.
     */
    private var run: Runnable? = null
    /**
     * Adapter positions of the selected rows in click order. Index 0 is the row that convert, edit
     * and share act on.
     */
    private var selectedItems = ArrayList<Int>()

    @SuppressLint("SimpleDateFormat")
    val simpleDateFormat = SimpleDateFormat("dd MMMM yyyy, EEEE")

    @SuppressLint("SimpleDateFormat")
    val simpleTimeFormat = SimpleDateFormat("HH:mm a")

    /**
     * Created with no looper argument, so it posts to the thread that built the adapter, where the
     * progress text is updated.
     */
    private val seekHandler = Handler()

    private fun applySyntaxBold(s: String): String {
        return s.replace("/*", "<b>").replace("*/", "</b>")
    }

    private fun applySyntaxItalics(s: String): String {
        return s.replace("/~", "<i>").replace("~/", "</i>")
    }

    private fun applySyntaxStrike(s: String): String {
        return s.replace("/-", "<strike>").replace("-/", "</strike>")
    }

    private fun applySyntaxUnderline(s: String): String {
        return s.replace("/_", "<u>").replace("_/", "</u>")
    }

    /**
     * Formats milliseconds as the total length shown after the slash. Under a minute the result is
     * "00:" plus two-digit seconds, e.g. 42000 gives "00:42". Otherwise seconds are reduced by the
     * whole minutes, e.g. 125000 gives minute 2, second 125, seconds 5 and "2:05". Minutes are not
     * zero-padded.
     */
    private fun calculateDuration(duration: Int): String {
        var secText = ""
        var minText = ""
        val minute = TimeUnit.MILLISECONDS.toMinutes(duration.toLong())
        val second = TimeUnit.MILLISECONDS.toSeconds(duration.toLong())
        if (minute == 0L) {
            minText = "00:"
            secText = if (second < 10) "0"+second else second.toString()
        }
        else if (second >= 60) {
            val seconds = second - 60 * minute
            secText = if (seconds < 10) "0"+seconds else seconds.toString()
            minText = minute.toString()+":"
        }
        return minText+secText
    }

    /**
     * Builds one text block from the time, date, title and content of the first selected note and
     * passes it to PDFActivity under the "content" extra.
     */
    private fun convertPDF() {
        val pos = selectedItems[0]
        val note = notes[pos]
        note?.let {
            if (selectedItems.size == 0) {
                return
            }
            val intent = Intent(context, PDFActivity::class.java)
            val message = "Time: ${simpleTimeFormat.format(note.time)}\nDate: ${simpleDateFormat.format(note.time)}\n\nTitle: ${note.title}\n\n___________________________\n${note.content}"
            intent.putExtra("content", message)
            context.startActivity(intent)
        }
    }

    /**
     * With one selected row, deletes that note by its stored position and stops at the first
     * failing step, so no toast appears when the database row or the file could not be removed.
     * With two or more, it walks every note, deletes each flagged one from the database (and its
     * file for non-text notes), shows a toast per success, then drops all flagged notes from the
     * list.
     */
    private fun deleteItem() {
        if (selectedItems.size < 2) {
            val pos = selectedItems[0]
            val note = notes[pos]
            note?.let {
                if (note.type == TEXT) {
                    if (!userDatabase.delete(note.id.toString())) {
                        return
                    }
                    // The row leaves the list only after the database delete returned true.
                    notes.removeAt(pos)
                    notifyDataSetChanged()
                } else {
                    if (!userDatabase.delete(note.id.toString())) {
                        return
                    }
                    notes.removeAt(pos)
                    notifyDataSetChanged()
                    // For voice and image notes, the file at src is deleted after the list update.
                    // A failed file delete therefore skips only the toast.
                    if (!File(note.src).delete()) {
                        return
                    }
                }
                Toast.makeText(context, "Deleted", Toast.LENGTH_SHORT).show()
                return
            }
            return
        }
        for (note: Note? in notes) {
            note!!.let {
                if (it.isSelected) {
                    if (it.type == TEXT) {
                        if (userDatabase.delete(note.id.toString())) {
                            Toast.makeText(context, "Deleted", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        if (userDatabase.delete(note.id.toString())) {
                            if (File(note.src).delete()) {
                                Toast.makeText(context, "Deleted", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
        }
        // Filtering by the isSelected flag, rather than removing the positions in selectedItems
        // one by one, avoids indexes shifting as earlier rows disappear.
        notes.removeAll { it!!.isSelected }
        notifyDataSetChanged()
    }

    /**
     * Picks the editor by type: voice notes go to VoiceEditRecorderActivity, text notes to
     * PreviewActivity, and every other type to ImageEditActivity. The id is passed as a string in
     * each case.
     */
    private fun editItem() {
        val pos = selectedItems[0]
        val note = notes[pos]
        note?.let {
            if (selectedItems.size == 0) {
                return
            }
            val intent = if (note.type == VOICE) {
                Intent(context, VoiceEditRecorderActivity::class.java).apply {
                    putExtra("id", note.id.toString())
                    putExtra("title", note.title)
                    putExtra("src", note.src)
                }
            } else if (note.type != TEXT) {
                Intent(context, ImageEditActivity::class.java).apply {
                    putExtra("id", note.id.toString())
                    putExtra("content", note.content)
                    putExtra("src", note.src)
                }
            } else {
                Intent(context, PreviewActivity::class.java).apply {
                    putExtra("id", note.id.toString())
                    putExtra("title", note.title)
                    putExtra("content", note.content)
                }
            }
            context.startActivity(intent)
        }
    }

    /**
     * Keeps both selection records in step: the note's isSelected flag, read by bind and by
     * multi-delete, and the position list, read by the single-item actions. Because this is a list
     * of Int, remove(pos) removes the value pos rather than the element at that index.
     */
    private fun selectItem(pos: Int, note: Note) {
        note.isSelected = !note.isSelected
        if (selectedItems.contains(pos)) {
            selectedItems.remove(pos)
        } else {
            selectedItems.add(pos)
        }

        val size = selectedItems.size
        mMode!!.let {
            it.title = "$size Selected"
            // Deselecting the last row finishes the mode, which runs onDestroyActionMode and
            // resets the selection state.
            if (size == 0) {
                it.finish()
            }
        }

        // Convert, edit and share act on a single note, so they are hidden once two or more rows
        // are selected. Delete stays visible for any count.
        val singleSelection = size <= 1
        mMode?.menu?.let {
            it.findItem(R.id.convert).isVisible = singleSelection
            it.findItem(R.id.edit).isVisible = singleSelection
            it.findItem(R.id.share).isVisible = singleSelection
        }

        notifyDataSetChanged()
    }

    /**
     * Sends the title and content as plain text through the system chooser, so the user picks the
     * receiving app.
     */
    private fun share(title: String, content: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        val msg = "Shared from NoteBook\n___________________________Title : $title\n\nText : $content"
        intent.putExtra(Intent.EXTRA_TEXT, msg)
        context.startActivity(Intent.createChooser(intent, "Share MyNoteBook 2020"))
    }

    private fun shareItem() {
        val pos = selectedItems[0]
        val note = notes[pos]
        note?.let {
            share(it.title, it.content)
        }
    }

    override fun getItemCount() = notes.size

    /**
     * Any type other than TEXT or VOICE gets the image layout, e.g. type 2 and an unknown 5 both
     * return IMAGE.
     */
    override fun getItemViewType(position: Int): Int {
        val note = notes[position]
        return when (note!!.type) {
            TEXT -> TEXT
            VOICE -> VOICE
            else -> IMAGE
        }
    }

    /**
     * Runs the chosen action, then finishes the mode for any non-null item, so every action ends
     * multi-selection. The action starts its activity before the mode is finished.
     */
    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.convert-> convertPDF()
            R.id.edit-> editItem()
            R.id.share-> shareItem()
            R.id.delete-> deleteItem()
        }
        if (item != null) {
            mode!!.finish()
        }
        return true
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: NotesViewHolder, position: Int) {
        val note = notes[position]

        if (note!!.isSelected) {
            holder.parent?.setBackgroundResource(R.drawable.custom_checked_ripple)
        } else {
            holder.parent?.setBackgroundResource(R.drawable.custom_ripple)
        }
        if (note.type == VOICE) {
            val title = applySyntaxUnderline(applySyntaxStrike(applySyntaxItalics(applySyntaxBold(note.title))))
            holder.title!!.text = title

            // A new MediaPlayer is created and prepared synchronously on every bind of a voice
            // row, so binding blocks until the file is read. The player of the row's earlier bind
            // is released.
            (holder.play!!.tag as MediaPlayer?)?.release()
            val player = MediaPlayer()
            holder.play!!.tag = player
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                player.setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            }
            try {
                player.setDataSource(note.src)
                player.prepare()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The first text is zero elapsed plus the full length, e.g. a 125000 ms clip shows
            // "00:00/2:05".
            holder.note!!.text = "00:00/"+ calculateDuration(player.duration)

            holder.play!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // One button toggles: start and show the pause icon, or pause and show the
                    // play icon. A paused player resumes from its position on the next start.
                    if (!player.isPlaying) {
                        player.start()
                        holder.play!!.setImageResource(R.drawable.ic_pause_circle_filled_black_24dp)
                        // The runnable re-posts itself every 100 ms before reading the position;
                        // when playback stops, the icon is reset and the chain ends. The chain of
                        // an earlier play click ends first, so one chain runs.
                        run?.let { seekHandler.removeCallbacks(it) }
                        run = object : Runnable {
                            override fun run() {
                                // The chain ends once the row shows another bind's player.
                                if (holder.play!!.tag !== player) return
                                seekHandler.postDelayed(run!!, 100)
                                val current = player.currentPosition
                                if (!player.isPlaying) {
                                    holder.play!!.setImageResource(R.drawable.ic_play_circle_filled_black_24dp)
                                    seekHandler.removeCallbacks(run!!)
                                }
                                // Elapsed time is formatted the same way as calculateDuration,
                                // e.g. at 75000 ms min is 1, sec 75 and remainder 15, giving
                                // "1:15/" plus the total. A position of 0 leaves the text
                                // unchanged.
                                if (current != 0) {
                                    val min = TimeUnit.MILLISECONDS.toMinutes(current.toLong())
                                    val sec = TimeUnit.MILLISECONDS.toSeconds(current.toLong())
                                    if (min == 0L) {
                                        val s = if (sec < 10) "0$sec" else sec.toString()
                                        holder.note!!.text = "00:$s/" + calculateDuration(player.duration)
                                    } else if (sec >= 60) {
                                        val remainder = sec - 60 * min
                                        val s = if (remainder < 10) "0$remainder" else remainder.toString()
                                        holder.note!!.text = min.toString() + ":" + s + "/" + calculateDuration(player.duration)
                                    }
                                }
                            }
                        }
                        // The first run happens immediately rather than after 100 ms, so the label
                        // updates right away.
                        run!!.run()
                    } else {
                        player.pause()
                        holder.play!!.setImageResource(R.drawable.ic_play_circle_filled_black_24dp)
                    }
                }
            })
        }

        // Image rows load src as a bitmap with memory and disk caching both turned off, so the
        // file is read again on each bind.
        if (note.type == IMAGE) {
            Glide.with(context)
                    .asBitmap()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.progress_image)
                    .load(note.src)
                    .into(holder.image!!)

            val content = applySyntaxUnderline(applySyntaxStrike(applySyntaxItalics(applySyntaxBold(note.content))))
            // Image rows show the converted content in the title view, rendering only its first 85
            // characters as the preview.
            if (content.length > 85) {
                holder.title!!.text = HtmlCompat.fromHtml(content.substring(0, 85), HtmlCompat.FROM_HTML_MODE_LEGACY)
            } else {
                holder.title!!.text = HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
        }
        // Time and date are set for every row type from the same timestamp.
        holder.time!!.text = simpleTimeFormat.format(note.time)
        holder.date!!.text = simpleDateFormat.format(note.time)
        if (note.type == TEXT) {
            holder.title!!.text = note.title

            val content = applySyntaxUnderline(applySyntaxStrike(applySyntaxItalics(applySyntaxBold(note.content))))
            if (content.length > 85) {
                holder.content!!.text = HtmlCompat.fromHtml(content.substring(0, 85), HtmlCompat.FROM_HTML_MODE_LEGACY)
            } else {
                holder.content!!.text = HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
        }

        // fav holds the string "1" for favourites. Any other value shows the grey star.
        if (note.fav == "1") {
            holder.fav!!.setImageResource(R.drawable.star_oukine)
        } else {
            holder.fav!!.setImageResource(R.drawable.ic_star_grey_24dp)
        }
        val db = UserDatabase(context)
        // While selection mode is active, this bind attaches no star listener.
        if (!multiSelected) {
            holder.fav!!.setOnClickListener(object :View.OnClickListener {
                override fun onClick(v: View?) {
                    // Unfavouriting removes the note from this list at the bound position, while
                    // favouriting only updates the star. In both cases the note and list change
                    // only when the database update returns true.
                    if (note.fav == "1") {
                        if (db.updateFavourites(note.id.toString(), "0")) {
                            note.fav = "0"
                            notes.removeAt(position)
                            notifyDataSetChanged()
                            Toast.makeText(context, "Removed from favourites", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        if (db.updateFavourites(note.id.toString(), "1")) {
                            note.fav = "1"
                            notifyDataSetChanged()
                            Toast.makeText(context, "Marked as favourites", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
        }

        // A long click enters selection mode once, then selects this row the same way a later
        // short click would.
        holder.parent!!.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                if (!multiSelected) {
                    multiSelected = true
                    (context as FavoritesActivity).startSupportActionMode(this@FavouritesAdapter)
                }
                selectItem(position, note)
                return true
            }
        })

        holder.parent!!.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                if (!multiSelected) {
                    // Outside selection mode the row opens a viewer: DetailsActivity for text
                    // (with id and time passed in their own types), VoiceEditRecorderActivity for
                    // voice, and ImagePreviewActivity for everything else.
                    val intent = if (note.type == TEXT) {
                        Intent(context, DetailsActivity::class.java).apply {
                            putExtra("id", note.id)
                            putExtra("title", note.title)
                            putExtra("content", note.content)
                            putExtra("time", note.time)
                        }
                    } else if (note.type == VOICE) {
                        Intent(context, VoiceEditRecorderActivity::class.java).apply {
                            putExtra("id", note.id.toString())
                            putExtra("title", note.title)
                            putExtra("src", note.src)
                        }
                    } else {
                        Intent(context, ImagePreviewActivity::class.java).apply {
                            putExtra("id", note.id.toString())
                            putExtra("content", note.content)
                            putExtra("src", note.src)
                            putExtra("time", note.time)
                        }
                    }
                    context.startActivity(intent)
                } else {
                    selectItem(position, note)
                }
            }
        })
    }

    /**
     * Stores the mode and menu so selectItem can retitle the mode and change item visibility.
     */
    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        mode!!.menuInflater.inflate(R.menu.selected_item, menu)
        mMenu = menu
        mMode = mode
        return true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotesViewHolder {

        return when (viewType) {
            VOICE -> NotesViewHolder(LayoutInflater.from(context).inflate(R.layout.voice_item, parent, false))
            TEXT -> NotesViewHolder(LayoutInflater.from(context).inflate(R.layout.notes_item, parent, false))
            else -> NotesViewHolder(LayoutInflater.from(context).inflate(R.layout.image_item, parent, false))
        }
    }

    /**
     * Clears the mode flag, every note's isSelected flag and the position list, so the next mode
     * starts with nothing selected. This runs whether the mode closes by back, after an action or
     * when the last row is deselected.
     */
    override fun onDestroyActionMode(mode: ActionMode?) {
        multiSelected = false
        mode!!.finish()
        for (note: Note? in notes) {
            note!!.isSelected = false
        }
        selectedItems.clear()
        notifyDataSetChanged()
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {

        return true
    }

    /**
     * Row type codes returned by getItemViewType and compared with Note.type. They also serve as
     * viewType in onCreateViewHolder.
     */
    companion object {
        const val TEXT: Int = 0
        const val VOICE: Int = 1
        const val IMAGE: Int = 2
    }
}
