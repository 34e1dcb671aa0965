package com.rensarix.notebook

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.rensarix.notebook.MediaSteps.allow
import com.rensarix.notebook.MediaSteps.home
import com.rensarix.notebook.MediaSteps.menu
import com.rensarix.notebook.database.UserDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoiceNoteTest {
    private fun recorder(refused: String? = null): VoiceRecorderActivity = screen(refused).get()

    /** Home's voice button opens the recorder; the host's controller of that screen. */
    private fun screen(refused: String? = null): ActivityController<VoiceRecorderActivity> {
        val home = home()
        home.findViewById<android.view.View>(R.id.add_voice).performClick()
        val screen = Robolectric.buildActivity(VoiceRecorderActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        idle()
        allow(screen.get(), refused)
        clip(1000)
        return screen
    }

    /** The length the host's player reads from the recording file. */
    private fun clip(millis: Int) = ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource(VoiceRecorderActivity.filename), ShadowMediaPlayer.MediaInfo(millis, 0))

    /** Once the screen's short tasks (toasts, the player's events) have run, nothing is left to run. */
    private fun nothingScheduled() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun recordSaveRenameAndDeleteVoiceNote() {
        val screen = screen()
        val voice = screen.get()
        val add = voice.findViewById<ImageView>(R.id.add)
        add.performClick()
        File(VoiceRecorderActivity.filename!!).writeText("audio") // what the microphone wrote
        add.performClick()
        val note = voice.findViewById<TextView>(R.id.note)
        assertEquals("00:00/00:01", note.text.toString())
        voice.findViewById<ImageView>(R.id.play).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        assertEquals("00:01/00:01", note.text.toString()) // played to the end
        voice.findViewById<EditText>(R.id.title).setText("Meeting")
        menu(voice, R.id.save)
        assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast())
        assertTrue(voice.isFinishing)
        screen.pause().stop().destroy()
        nothingScheduled() // the seek bar's updates end with the screen
        val path = VoiceRecorderActivity.filename!!
        UserDatabase(voice).notes!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(1, it.getInt(it.getColumnIndex("type")))
            assertEquals(path, it.getString(it.getColumnIndex("src")))
        }

        val notes = launch(MyNotesActivity::class.java)
        val row = notes.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView
        row.findViewById<ImageView>(R.id.play).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        assertEquals("00:01/00:01", row.findViewById<TextView>(R.id.note).text.toString())
        nothingScheduled() // the row's updates end with the playback
        row.performClick()
        val edit = follow(notes) as VoiceEditRecorderActivity
        edit.findViewById<EditText>(R.id.title).setText("Standup")
        menu(edit, R.id.save)
        assertEquals("Updated Successfully", ShadowToast.getTextOfLatestToast())
        UserDatabase(edit).notes!!.use { it.moveToFirst(); assertEquals("Standup", it.getString(it.getColumnIndex("title"))) }
        menu(edit, R.id.delete)
        assertEquals("Deleted successfully", ShadowToast.getTextOfLatestToast())
        assertFalse(File(path).exists())
        assertEquals(0, UserDatabase(edit).notes!!.use { it.count })
    }

    @Test
    fun saveNeedsTitleAndRecording() {
        val voice = recorder()
        menu(voice, R.id.save)
        assertEquals("Provide Title", voice.findViewById<EditText>(R.id.title).error)
        voice.findViewById<EditText>(R.id.title).setText("Meeting")
        menu(voice, R.id.save)
        assertEquals("Add a Voice note", ShadowToast.getTextOfLatestToast())
        assertEquals(0, UserDatabase(voice).notes!!.use { it.count })
    }

    @Test
    fun aRefusedSaveKeepsTheRecording() {
        val voice = recorder()
        val add = voice.findViewById<ImageView>(R.id.add)
        add.performClick()
        add.performClick()
        menu(voice, R.id.save)
        assertEquals("Provide Title", voice.findViewById<EditText>(R.id.title).error)
        voice.findViewById<EditText>(R.id.title).setText("Meeting")
        menu(voice, R.id.save)
        assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast())
        assertEquals(1, UserDatabase(voice).notes!!.use { it.count })
    }

    @Test
    fun microphoneRefusedRecordsOnlyOnceAllowed() {
        val voice = recorder(refused = Manifest.permission.RECORD_AUDIO)
        val add = voice.findViewById<ImageView>(R.id.add)
        add.performClick() // asks again
        voice.findViewById<EditText>(R.id.title).setText("Meeting")
        menu(voice, R.id.save)
        assertEquals("Add a Voice note", ShadowToast.getTextOfLatestToast())
        voice.onBackPressed()
        assertFalse(voice.isFinishing)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        allow(voice)
        add.performClick()
        assertEquals(View.VISIBLE, voice.findViewById<TextView>(R.id.count).visibility) // recording
        add.performClick()
        menu(voice, R.id.save)
        assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast())
        assertEquals(1, UserDatabase(voice).notes!!.use { it.count })
    }

    @Test
    fun reRecordingAndLeavingWhileRecordingKeepTheNewestClip() {
        // As on a device, a player that holds a clip refuses another until it is reset.
        ShadowMediaPlayer.setCreateListener { _, player -> player.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        val screen = screen()
        val voice = screen.get()
        val add = voice.findViewById<ImageView>(R.id.add)
        val note = voice.findViewById<TextView>(R.id.note)
        add.performClick()
        add.performClick()
        assertEquals("00:00/00:01", note.text.toString())
        add.performClick() // records again over the same file
        clip(3000)
        screen.pause().stop().restart().start().resume() // the user leaves while recording and comes back
        assertEquals(View.VISIBLE, voice.findViewById<ImageView>(R.id.play).visibility)
        assertEquals("00:00/00:03", note.text.toString())
    }
}
