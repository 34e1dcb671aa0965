/*
 * Plays back a saved voice note and lets the user rename or delete it. onCreate reads the audio
 * path, title and id from the launching intent, prepares a MediaPlayer on that file, and wires a
 * play/pause button whose Runnable polls the player every 100 ms to move the seek bar and refresh
 * the elapsed/total label. Dragging the seek bar seeks the player. The toolbar save and delete
 * actions go through UserDatabase, using the intent id and the path kept in the companion
 * filename. onPause pauses the player, and onDestroy stops the polling and releases the player.
 */
package com.rensarix.notebook

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.rensarix.notebook.database.UserDatabase

import java.io.File
import java.util.concurrent.TimeUnit

class VoiceEditRecorderActivity : AppCompatActivity() {
    /**
     * Created with the activity on the main thread, so the runnables it posts run on the UI thread
     * and may touch views directly.
     */
    val seekHandler = Handler()

    internal var mediaPlayer: MediaPlayer? = null
    /**
     * Assigned on the first play press, and replaced by a new Runnable on each later press.
     */
    lateinit var run: Runnable
    /**
     * Set to 1 by any edit of the title and reset to 0 by save.
     */
    internal var changes = 0
    lateinit var db: UserDatabase
    internal var title: EditText? = null
    internal var builder: AlertDialog.Builder? = null
    internal var toolbar: Toolbar? = null

    // Formats a duration in milliseconds as mm:ss
    fun calculateDuration(duration: Int): String {
        val minutes = TimeUnit.MILLISECONDS.toMinutes(duration.toLong())
        val seconds = TimeUnit.MILLISECONDS.toSeconds(duration.toLong())
        var result = ""
        // When there are no whole minutes, only seconds are shown, with a fixed "00:" prefix. For
        // example, 5000 ms gives "00:05".
        if (minutes == 0L) {
            result = if (seconds < 10) {
                "0$seconds"
            } else {
                seconds.toString()
            }
            result = "00:" + result
        } else if (seconds >= 60) {
            val extraSeconds = seconds - minutes * 60
            result = if (extraSeconds < 10) {
                "0$extraSeconds"
            } else {
                extraSeconds.toString()
            }
            result = "" + minutes + ":" + result
        }
        return result
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voice_recoder)
        builder = AlertDialog.Builder(this)
        db = UserDatabase(applicationContext)
        title = findViewById(R.id.title)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The translucent status bar flag is cleared so that the grey colour set below can show
        // through on API 21 and up.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // calculateDuration: TimeUnit.toMinutes gives whole minutes. Example: 75000 ms gives 1
            // minute and 75 seconds in total, so extraSeconds is 15 and the result is "1:15".
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.colorGrey)
        }
        val actionBar = supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeButtonEnabled(true)
        actionBar.title = "Edit Voice Note"

        toolbar!!.setNavigationOnClickListener {
            onBackPressed()
        }

        // The path is stored in the companion object, not in an instance field. Save and delete
        // later read it from there.
        VoiceEditRecorderActivity.filename = intent.getStringExtra("src")
        val play = findViewById<ImageView>(R.id.play)
        val add = findViewById<ImageView>(R.id.add)
        val note = findViewById<TextView>(R.id.note)
        val seekBar = findViewById<SeekBar>(R.id.seekbar)
        val cardView = findViewById<CardView>(R.id.cardView)
        play.visibility = View.VISIBLE
        cardView.visibility = View.VISIBLE
        add.visibility = View.GONE
        title!!.setText(intent.getStringExtra("title"))
        title!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                changes = 1
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // Preparing synchronously means the duration is known before the seek bar and the label
        // are set up below.
        mediaPlayer = MediaPlayer()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer!!.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
        }
        // A failed setDataSource or prepare is only logged, and the screen still opens.
        try {
            mediaPlayer!!.setDataSource(VoiceEditRecorderActivity.filename)
            mediaPlayer!!.prepare()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The seek bar works in milliseconds, so its progress maps one-to-one onto player
        // positions.
        seekBar.max = mediaPlayer!!.duration

        seekBar.tag = 0
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only drags by the user seek the player. The progress updates made by the polling
                // runnable come in with fromUser false, so they do not seek back into playback.
                if (fromUser) {
                    mediaPlayer!!.seekTo(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })


        // The label starts at zero elapsed, followed by the total length formatted by
        // calculateDuration.
        note.text = "00:00/" + calculateDuration(mediaPlayer!!.duration)
        play.setOnClickListener {

            if (!mediaPlayer!!.isPlaying) {
                mediaPlayer!!.start()
                play.setImageResource(R.drawable.ic_pause_circle_filled_black_24dp)
                // Refreshes the seek bar and elapsed time every 100 ms. The chain of an earlier
                // play press ends first, so one chain runs.
                seekHandler.removeCallbacksAndMessages(null)
                run = Runnable {
                    // The runnable reposts itself before checking the play state. Because of this,
                    // the chain keeps ticking after a pause or the end of playback, until the next
                    // play press or onDestroy removes it.
                    seekBar.progress = mediaPlayer!!.currentPosition

                    seekHandler.postDelayed(run, 100)
                    val progress = mediaPlayer!!.currentPosition

                    // Once playback stops, the icon reverts to play. If the player ended exactly
                    // at the duration, the bar also snaps back to the start.
                    if (!mediaPlayer!!.isPlaying) {
                        play.setImageResource(R.drawable.ic_play_circle_filled_black_24dp)
                        if (mediaPlayer!!.duration == mediaPlayer!!.currentPosition) {
                            seekBar.progress = 0
                        }
                    }

                    // At position 0 the label is left unchanged. It is rebuilt only once playback
                    // has moved.
                    if (progress != 0) {
                        val minutes = TimeUnit.MILLISECONDS.toMinutes(progress.toLong())
                        val seconds = TimeUnit.MILLISECONDS.toSeconds(progress.toLong())
                        var secondsText: String
                        if (minutes == 0L) {
                            secondsText = if (seconds < 10) {
                                "0$seconds"
                            } else {
                                seconds.toString()
                            }
                            note.text =
                                "00:" + secondsText + "/" + calculateDuration(mediaPlayer!!.duration)

                        } else if (seconds >= 60) {
                            val extraSeconds = seconds - minutes * 60
                            secondsText = if (extraSeconds < 10) {
                                "0$extraSeconds"
                            } else {
                                extraSeconds.toString()
                            }
                            note.text =
                                "" + minutes + ":" + secondsText + "/" + calculateDuration(mediaPlayer!!.duration)

                        }
                    }
                }

                // The first tick runs immediately, so the bar and the label update without waiting
                // 100 ms.
                run.run()

            } else {
                // Pausing does not remove the handler callbacks. The chain keeps running and only
                // refreshes the same position.
                mediaPlayer!!.pause()
                play.setImageResource(R.drawable.ic_play_circle_filled_black_24dp)
            }
        }


    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Only the R.id.save and R.id.delete items are acted on in onOptionsItemSelected.
        menuInflater.inflate(R.menu.add_camera_toolbar_edit, menu)

        return true
    }

    override fun onDestroy() {
        // The seek bar updates end and the player is stopped and released with the screen.
        seekHandler.removeCallbacksAndMessages(null)
        mediaPlayer?.stop()
        mediaPlayer?.release()
        super.onDestroy()
    }

    /**
     * Returns true for every item, whether or not it was handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == R.id.save) {
            changes = 0
            // An empty title puts an error on the field and skips the database write. changes has
            // already been reset above.
            if (TextUtils.isEmpty(title!!.text)) {
                title!!.error = "Provide Title"
            } else {
                val id = intent.getStringExtra("id")
                // Updates the record named by the intent id with the new title and the unchanged
                // audio path. A toast appears only when updateSound returns true.
                if (db.updateSound(
                        id!!,
                        title!!.text.toString(),
                        VoiceEditRecorderActivity.filename
                    )
                ) {
                    Toast.makeText(this, "Updated Successfully", Toast.LENGTH_SHORT).show()

                }
            }
        }
        if (item.itemId == R.id.delete) {
            val id = intent.getStringExtra("id")
            // The database row is removed first and the audio file second. The toast and finish
            // happen only when both deletions succeed, otherwise the screen stays open.
            if (db.delete(id!!)) {
                if (File(VoiceEditRecorderActivity.filename!!).delete()) {
                    Toast.makeText(this, "Deleted successfully", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }

        return true
    }


    public override fun onPause() {
        // Playback stops when the screen leaves the foreground. Pressing play again resumes from
        // the same position.
        mediaPlayer?.pause()
        super.onPause()
    }

    companion object {
        /**
         * Exposed as a plain static field to Java code. It holds the path of the most recently
         * opened note.
         */
        @JvmField
        var filename: String? = null
    }
}
