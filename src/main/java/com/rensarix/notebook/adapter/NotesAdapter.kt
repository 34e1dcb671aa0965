/*
 * Shows a list of notes of three kinds (text, voice and image) in a RecyclerView, using one layout
 * per kind chosen through getItemViewType, and runs a contextual action mode for selecting rows. A
 * long press starts the mode with this adapter as its callback. selectItem then keeps each note's
 * isSelected flag and the selectedItems positions in step. The delete, PDF, edit and share actions
 * read that state before the mode is finished and onDestroyActionMode clears it. Each voice row
 * owns a MediaPlayer kept in its play button's tag, and a Handler-driven runnable advances its
 * elapsed-time label.
 */
package com.rensarix.notebook.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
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
import com.rensarix.notebook.ImageEditActivity
import com.rensarix.notebook.ImagePreviewActivity
import com.rensarix.notebook.MyNotesActivity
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
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * Acting as its own ActionMode.Callback lets the mode callbacks reach the same selection state
 * that the row listeners write.
 */
class NotesAdapter(val context: Context, private val notes: NotesArray) : RecyclerView.Adapter<NotesViewHolder>(),
        ActionMode.Callback
{
    // Used by deleteItem to remove rows; the favourite toggle in onBindViewHolder opens its own
    // UserDatabase instead.
    private var userDatabase = UserDatabase(context)
    // Set in onCreateActionMode and never reset to null. selectItem dereferences it, so a mode
    // must have been created before the first selection.
    private var mMode: ActionMode? = null
    private var mMenu: Menu? = null
    // Adapter positions of the selected rows, in the order they were picked; single-item actions
    // read index 0. These positions must agree with the notes' isSelected flags, since a single
    // delete uses the positions and a multi delete uses the flags.
    private var selectedItems = ArrayList<Int>()
    // True while the action mode is open. It switches row taps from opening a note to toggling its
    // selection, and it stops new favourite listeners from being attached.
    var multiSelected: Boolean = false
    // One runnable for the whole adapter. Starting playback in any row removes the previously
    // scheduled updater, so only the most recently started row's label keeps advancing.
    private var run: Runnable? = null
    // Handler() binds to the looper of the thread that constructs the adapter, so the runnable's
    // label updates run on that thread.
    private val seekHandler = Handler()

    companion object
    {
        // These values serve both as note.type codes and as RecyclerView view types;
        // getItemViewType maps any other code to IMAGE.
        const val TEXT = 0
        const val IMAGE = 2
        const val VOICE = 1
    }


    // Both formats use the default locale and render note.time for each row and in the PDF text.
    @SuppressLint("SimpleDateFormat")
    val simpleDateFormat = SimpleDateFormat("dd MMMM yyyy, EEEE")
    @SuppressLint("SimpleDateFormat")
    val simpleTimeFormat = SimpleDateFormat("HH:mm a")

    private fun applySyntaxBold(string: String): String {

        var temp = string

        if (temp.contains("/*"))
        {
            temp = string.replace("/*", "<b>", false)
        }
        if (temp.contains("*/"))
        {
            temp = temp.replace("*/", "</b>", false)
        }
        return temp
    }

    // Same scheme as applySyntaxBold, with /~ and ~/ mapped to <i> and </i>.
    private fun applySyntaxItalics(string: String): String {

        var temp = string

        if (temp.contains("/~"))
        {
            temp = string.replace("/~", "<i>", false)
        }
        if (temp.contains("~/"))
        {
            temp = temp.replace("~/", "</i>", false)
        }
        return temp
    }

    // Maps /- and -/ to <strike> and </strike>. The tags produced by each pass contain none of the
    // other passes' markers, so later passes in the chain leave them alone.
    private fun applySyntaxStrike(string: String): String {

        var temp = string

        if (temp.contains("/-"))
        {
            temp = string.replace("/-", "<strike>", false)
        }
        if (temp.contains("-/"))
        {
            temp = temp.replace("-/", "</strike>", false)
        }
        return temp
    }

    // Maps /_ and _/ to <u> and </u>; callers apply this pass last, after bold, italics and
    // strike.
    private fun applySyntaxUnderline(string: String): String {

        var temp = string

        if (temp.contains("/_"))
        {
            temp = string.replace("/_", "<u>", false)
        }
        if (temp.contains("_/"))
        {
            temp = temp.replace("_/", "</u>", false)
        }
        return temp
    }

    // Formats milliseconds as minutes:seconds, with seconds zero-padded to two digits; minutes are
    // padded only when zero, as "00:". For 7000 the result is "00:07". For 125000, min is 2 and
    // sec is 125, reduced to 5, giving "2:05". A negative input such as -1 truncates to 0 minutes
    // and 0 seconds and gives "00:00".
    fun calculateDuration(duration: Int): String {

        var min = TimeUnit.MILLISECONDS.toMinutes(duration.toLong())
        var sec = TimeUnit.MILLISECONDS.toSeconds(duration.toLong())
        var secText : String
        var minText = ""

        // Any value under 60000 ms lands here.
        if (min == 0L)
        {
            minText = "00:"
            secText = if (sec < 10)
            {
                "0$sec"
            } else
            {
                sec.toString()
            }
        } else if (sec >= 60)
        {
            // sec holds total seconds, so the whole minutes are subtracted to leave a remainder
            // from 0 to 59.
            sec -= 60 * min
            minText = min.toString() + ":"
            secText = if (sec < 10)
            {
                "0$sec"
            } else
            {
                sec.toString()
            }
        } else
        {
            secText = ""
        }

        return minText + secText
    }

    // Exports the first selected note. Time, date, title, a rule line and content are joined into
    // one string and handed to PDFActivity as the "content" extra. selectItem hides this action
    // while more than one row is selected.
    private fun convertPDF() {

        val position = selectedItems[0]
        val note = notes[position]
        if (note != null && !selectedItems.isEmpty())
        {
            val intent = Intent(context, PDFActivity::class.java)
            var content = String.format("Time: %s\nDate: %s\n\nTitle: %s\n\n___________________________\n%s", simpleTimeFormat.format(note.time), simpleDateFormat.format(note.time), note.title, note.content)
            intent.putExtra("content", content)
            context.startActivity(intent)
        }

    }

    // With one selection, the note is found by its stored position; with more, every note flagged
    // isSelected is processed. In both paths the database row is deleted first, and the file at
    // src of a voice or image note is deleted only after that.
    private fun deleteItem() {

        if (selectedItems.size < 2)
        {
            val position = selectedItems[0]
            val note = notes[position]
            if (note != null)
            {
                // Non-text notes own a file at src. If the database delete fails, the method
                // returns with the list unchanged and no toast. If only the file delete fails, the
                // row is already gone from the list and only the toast is skipped.
                if (note.type != TEXT)
                {
                    if (!userDatabase.delete(note.id.toString())) return
                    notes.removeAt(position)
                    notifyDataSetChanged()
                    if (!File(note.src).delete()) return
                } else
                {
                    if (!userDatabase.delete(note.id.toString())) return
                    notes.removeAt(position)
                    notifyDataSetChanged()
                }
                Toast.makeText(context, "Deleted", Toast.LENGTH_SHORT).show()
            }
        } else
        {
            // This loop only deletes from the database and disk, showing one toast per item whose
            // deletes all succeed. Because && short-circuits, a file is kept when its database row
            // could not be deleted.
            val iterator = notes.iterator()
            while (iterator.hasNext())
            {
                val item = iterator.next()!!
                if (item.isSelected)
                {
                    if (item.type != TEXT)
                    {
                        if (userDatabase.delete(item.id.toString()) && File(item.src).delete())
                            Toast.makeText(context, "Deleted", Toast.LENGTH_SHORT).show()
                    } else
                    {
                        if (userDatabase.delete(item.id.toString()))
                            Toast.makeText(context, "Deleted", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // Every flagged note leaves the list here, whether or not its deletes above succeeded.
            notes.removeAll{ it!!.isSelected }
            notifyDataSetChanged()
        }
    }

    // Opens the edit screen that matches the note type. Unlike the row tap, a text note goes to
    // PreviewActivity, and every id is passed as a string.
    private fun editItem() {

        val position = selectedItems[0]
        val note = notes[position]
        if (note != null && !selectedItems.isEmpty())
        {
            val intent: Intent
            if (note.type == TEXT)
            {
                intent = Intent(context, PreviewActivity::class.java)
                intent.putExtra("id", note.id.toString())
                intent.putExtra("title", note.title)
                intent.putExtra("content", note.content)
            } else if (note.type == VOICE)
            {
                intent = Intent(context, VoiceEditRecorderActivity::class.java)
                intent.putExtra("id", note.id.toString())
                intent.putExtra("title", note.title)
                intent.putExtra("src", note.src)
            } else
            {
                intent = Intent(context, ImageEditActivity::class.java)
                intent.putExtra("id", note.id.toString())
                intent.putExtra("content", note.content)
                intent.putExtra("src", note.src)
            }
            context.startActivity(intent)
        }
    }

    // Toggles one row by flipping its isSelected flag and adding or removing pos in selectedItems,
    // then updates the mode title and menu. remove(pos) removes by value, since the list holds Int
    // elements.
    private fun selectItem(pos: Int, note: Note) {

        note.isSelected = !note.isSelected
        if (selectedItems.contains(pos))
        {
            selectedItems.remove(pos)
        } else
        {
            selectedItems.add(pos)
        }
        val counter = selectedItems.size
        mMode!!.title = "$counter Selected"
        // Deselecting the last row ends the mode, which runs onDestroyActionMode and clears all
        // selection state.
        if (counter == 0)
        {
            mMode!!.finish()
        }
        if (mMode != null)
        {
            val menu = mMode!!.menu
            var visible = false
            // Convert, edit and share act on selectedItems[0] only, so they are hidden while two
            // or more rows are selected. They are shown again when one remains; going from 2
            // selected to 1, for example, restores them.
            if (counter > 1)
            {
                menu.findItem(R.id.convert).isVisible = visible
                menu.findItem(R.id.edit).isVisible = visible
                menu.findItem(R.id.share).isVisible = visible
            } else
            {
                visible = true
                menu.findItem(R.id.convert).isVisible = visible
                menu.findItem(R.id.edit).isVisible = visible
                menu.findItem(R.id.share).isVisible = visible
            }
        }
        // Rebinds the rows so their backgrounds follow the new isSelected flags.
        notifyDataSetChanged()
    }

    // An image note is shared as the file at src, wrapped in a file Uri, with its content as text.
    // Every other type, voice included, is shared as a plain-text message built from the title and
    // content.
    private fun share(title: String, content: String, type: Int, src: String?) {

        val intent = Intent(Intent.ACTION_SEND)
        if (type == IMAGE)
        {
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(src)))
            intent.putExtra(Intent.EXTRA_TEXT, content)
            context.startActivity(Intent.createChooser(intent, "Share Image"))
        } else
        {
            intent.type = "text/plain"
            val fullData = String.format("Shared from NoteBook\n___________________________" + "Title : %s\n\n" + "Text : %s", title, content)
            intent.putExtra(Intent.EXTRA_TEXT, fullData)
            context.startActivity(Intent.createChooser(intent, "Share $title"))
        }
    }

    private fun shareItem() {

        val position = selectedItems[0]
        val note = notes[position]
        if (note != null)
            share(note.title, note.content, note.type, note.src)
    }

    override fun getItemCount(): Int {

        return notes.size
    }

    // Whatever this returns reaches onCreateViewHolder as viewType, so both methods must use the
    // same three codes.
    override fun getItemViewType(position: Int): Int {

        return when (notes[position]!!.type)
        {
            VOICE -> VOICE
            TEXT -> TEXT
            else -> IMAGE
        }
    }

    // Runs the chosen action while the selection state is still set, then finishes the mode.
    // Finishing first would let onDestroyActionMode clear isSelected and selectedItems before the
    // action reads them. A null item leaves the mode open.
    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {

        if (item != null)
        {
            when (item.itemId)
            {
                R.id.delete -> deleteItem()
                R.id.convert -> convertPDF()
                R.id.edit -> editItem()
                R.id.share -> shareItem()
            }
            mode!!.finish()
        }
        return true
    }

    // Fills a row by note type, sets its selection background and wires the tap, long-press and
    // favourite listeners. The listeners capture position and note from this bind, and the
    // frequent notifyDataSetChanged calls rebind rows so those captures follow list changes.
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: NotesViewHolder, position: Int) {

        val note = notes[position]
        val relativeLayout = holder.parent
        if (note!!.isSelected)
        {
            relativeLayout?.setBackgroundResource(R.drawable.custom_checked_ripple)
        } else
        {
            relativeLayout?.setBackgroundResource(R.drawable.custom_ripple)
        }
        // In voice rows, holder.note shows elapsed and total play time rather than note content.
        if (note.type == VOICE)
        {
            var mediaTitle: String
            mediaTitle = applySyntaxBold(note.title)
            mediaTitle = applySyntaxItalics(mediaTitle)
            mediaTitle = applySyntaxStrike(mediaTitle)
            mediaTitle = applySyntaxUnderline(mediaTitle)
            holder.title!!.text = mediaTitle
            // A player is created and prepared synchronously on every bind of a voice row, so its
            // duration is available for the label right away. If preparing throws, the exception
            // is only printed. The player of the row's earlier bind is released.
            (holder.play!!.tag as MediaPlayer?)?.release()
            val mediaPlayer = MediaPlayer()
            holder.play!!.tag = mediaPlayer
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                mediaPlayer.setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            }
            try
            {
                mediaPlayer.setDataSource(note.src)
                mediaPlayer.prepare()
            } catch (e: Exception)
            {
                e.printStackTrace()
            }
            // For example, a 125000 ms recording reads "00:00/2:05" until playback moves.
            holder.note!!.text = "00:00/" + calculateDuration(mediaPlayer.duration)
            holder.play!!.setOnClickListener(object : View.OnClickListener
            {
                override
                fun onClick(v: View) {

                    // A single button toggles play and pause for this row's own player.
                    if (!mediaPlayer.isPlaying)
                    {
                        mediaPlayer.start()
                        holder.play!!.setImageResource(R.drawable.ic_pause_circle_filled_black_24dp)
                        // The chain of an earlier play press ends, so one chain runs.
                        run?.let { seekHandler.removeCallbacks(it) }
                        run = object : Runnable
                        {
                            override
                            fun run() {
                                // The chain ends once the row shows another bind's player.
                                if (holder.play!!.tag !== mediaPlayer) return

                                // The runnable reschedules itself every 100 ms while playing. When
                                // playback stops, the icon is switched back and the chain ends.
                                seekHandler.postDelayed(run!!, 100)
                                val currentPosition = mediaPlayer.currentPosition
                                var sec: Long

                                // removeCallbacks drops the post made just above, so the chain
                                // stops on the first tick after playback ends.
                                if (!mediaPlayer.isPlaying)
                                {
                                    holder.play!!.setImageResource(R.drawable.ic_play_circle_filled_black_24dp)
                                    seekHandler.removeCallbacks(run!!)
                                }

                                // A position of 0 leaves the label as it was. Otherwise the
                                // elapsed time is formatted the same way as in calculateDuration:
                                // 65300 ms gives min 1 and sec 65, reduced to 5, shown as "1:05".
                                if (currentPosition != 0)
                                {
                                    val min = TimeUnit.MILLISECONDS.toMinutes(currentPosition.toLong())
                                    sec = TimeUnit.MILLISECONDS.toSeconds(currentPosition.toLong())
                                    var s: String
                                    if (min == 0L)
                                    {
                                        s = "00:"
                                        if (sec < 10)
                                        {
                                            s += "0" + sec
                                        } else
                                        {
                                            s += sec.toString()
                                        }
                                        holder.note!!.text = s + "/" + calculateDuration(mediaPlayer.duration)
                                    } else if (sec >= 60)
                                    {
                                        sec -= 60 * min
                                        s = min.toString() + ":"
                                        if (sec < 10)
                                        {
                                            s += "0" + sec
                                        } else
                                        {
                                            s += sec.toString()
                                        }
                                        holder.note!!.text = s + "/" + calculateDuration(mediaPlayer.duration)
                                    }
                                }
                            }
                        }
                        // The first tick runs at once rather than after 100 ms.
                        run!!.run()
                    } else
                    {
                        // Pausing needs no removeCallbacks, because the next tick sees the player
                        // is not playing and ends the chain itself.
                        mediaPlayer.pause()
                        holder.play!!.setImageResource(R.drawable.ic_play_circle_filled_black_24dp)
                    }
                }
            })
        }
        // Both caches are skipped, so an image rewritten at the same path is loaded anew on each
        // bind.
        if (note.type == IMAGE)
        {
            Glide.with(context)
                    .asBitmap()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.progress_image)
                    .load(note.src)
                    .into(holder.image!!)
            var span = applySyntaxBold(note.content)
            span = applySyntaxItalics(span)
            span = applySyntaxStrike(span)
            span = applySyntaxUnderline(span)
            holder.title!!.text = HtmlCompat.fromHtml(if (span.length > 85) span.substring(0, 85) else span, HtmlCompat.FROM_HTML_MODE_LEGACY)
        }
        // Every note type shows its time and date.
        holder.time!!.text = simpleTimeFormat.format(note.time)
        holder.date!!.text = simpleDateFormat.format(note.time)
        if (note.type == TEXT)
        {
            // Text titles are shown as typed; only the content gets the marker pass and the
            // 85-character cut.
            holder.title!!.text = note.title
            var span = applySyntaxBold(note.content)
            span = applySyntaxItalics(span)
            span = applySyntaxStrike(span)
            span = applySyntaxUnderline(span)
            holder.content!!.text = HtmlCompat.fromHtml(if (span.length > 85) span.substring(0, 85) else span, HtmlCompat.FROM_HTML_MODE_LEGACY)
        }

        // fav is a string flag: "1" means favourite, and any other value shows the grey star.
        if (note.fav == "1")
        {
            holder.fav!!.setImageResource(R.drawable.star_oukine)
        } else
        {
            holder.fav!!.setImageResource(R.drawable.ic_star_grey_24dp)
        }

        val favDatabase = UserDatabase(context)

        // The database is updated first. Only on success is the in-memory flag flipped and the
        // list redrawn, so a failed write leaves the star as it was. No listener is attached while
        // rows are being selected.
        if(!multiSelected) holder.fav!!.setOnClickListener {
            if (note.fav == "1")
            {
                if (!favDatabase.updateFavourites(note.id.toString(), "0")) return@setOnClickListener
                note.fav = "0"
                notifyDataSetChanged()
                Toast.makeText(context, "Removed from favourites", Toast.LENGTH_SHORT).show()
            } else
            {
                if (!favDatabase.updateFavourites(note.id.toString(), "1")) return@setOnClickListener
                note.fav = "1"
                notifyDataSetChanged()
                Toast.makeText(context, "Marked as favourites", Toast.LENGTH_SHORT).show()
            }
        }

        holder.parent!!.setOnLongClickListener(object : View.OnLongClickListener
        {
            override
            fun onLongClick(v: View): Boolean {
                // The first long press opens the action mode with this adapter as callback. That
                // has to happen before selectItem runs, since selectItem dereferences mMode.
                if (!multiSelected)
                {
                    multiSelected = true
                    (context as MyNotesActivity).startSupportActionMode(this@NotesAdapter)
                }
                selectItem(position, note)
                return true
            }
        })
        // Outside selection, a tap opens a viewer for the note's type. A text note goes to
        // DetailsActivity with the id in its own type plus the time, while voice and image ids are
        // passed as strings. During selection, a tap toggles the row just as a long press does.
        holder.parent!!.setOnClickListener {
            if (!multiSelected)
            {
                var intent: Intent
                if (note.type == TEXT)
                {
                    intent = Intent(context, DetailsActivity::class.java)
                    intent.putExtra("id", note.id)
                    intent.putExtra("title", note.title)
                    intent.putExtra("content", note.content)
                    intent.putExtra("time", note.time)
                } else if (note.type == VOICE)
                {
                    intent = Intent(context, VoiceEditRecorderActivity::class.java)
                    intent.putExtra("id", note.id.toString())
                    intent.putExtra("title", note.title)
                    intent.putExtra("src", note.src)
                } else
                {
                    intent = Intent(context, ImagePreviewActivity::class.java)
                    intent.putExtra("id", note.id.toString())
                    intent.putExtra("content", note.content)
                    intent.putExtra("src", note.src)
                    intent.putExtra("time", note.time)
                }
                context.startActivity(intent)
            } else
            {
                selectItem(position, note)
            }
        }
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        // Inflate a menu resource providing context menu items
        val inflater = mode!!.menuInflater
        inflater.inflate(R.menu.selected_item, menu)
        mMenu = menu
        // Stored so that selectItem can retitle the mode and change item visibility later.
        mMode = mode
        return true
    }

    // Inflates notes_item, voice_item or image_item by viewType; the else branch matches
    // getItemViewType's fallback to IMAGE.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotesViewHolder {

        when (viewType)
        {
            TEXT -> return NotesViewHolder(LayoutInflater.from(context).inflate(R.layout.notes_item, parent, false))
            VOICE -> return NotesViewHolder(LayoutInflater.from(context).inflate(R.layout.voice_item, parent, false))
            else -> return NotesViewHolder(LayoutInflater.from(context).inflate(R.layout.image_item, parent, false))
        }
    }

    // Reached when an action finishes the mode, when the last row is deselected, or when the user
    // closes the mode. It resets multiSelected and every flag, so rows return to normal taps and
    // backgrounds.
    override fun onDestroyActionMode(mode: ActionMode?) {

        multiSelected = false
        mode!!.finish()
        for (note in notes)
            note!!.isSelected = false
        selectedItems.clear()
        this.notifyDataSetChanged()
    }

    // Returns true without changes; menu item visibility is handled in selectItem instead.
    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {

        return true
    }

}
