/*
 * Records a voice note from the microphone into a timestamped file, plays it back with a seek bar
 * and a position readout, and stores its title, file path and save time through UserDatabase.
 * onCreate builds the file name, requests the microphone and storage permissions, and wires the
 * record button. Once onRequestPermissionsResult has set permissionGranted, that button alternates
 * between starting and stopping the recorder, driven by the recording flag. Stopping reloads the
 * player from the same file and enables playback, while two Handlers drive the elapsed-time
 * counter and the seek bar. The changes and recorded flags decide whether leaving asks before
 * deleting the file, and a successful save clears them.
 */
package com.rensarix.notebook

import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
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
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.rensarix.notebook.database.UserDatabase
import com.rensarix.notebook.links.Res
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

class VoiceRecorderActivity : AppCompatActivity() {
    private var mediaRecorder: MediaRecorder? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Requested in onCreate, and again on each record tap while permissionGranted is false.
     */
    private val permissions = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * Set only in onRequestPermissionsResult, and only when both permissions are granted. While it
     * is false, a record tap just asks for permissions again.
     */
    private var permissionGranted:Boolean = false
    /**
     * True means the next record tap starts a recording, and false means one is running and the
     * next tap stops it. onStop reads false as a recording in progress.
     */
    private var recording: Boolean = true
    private var db: UserDatabase? = null
    /**
     * Set when a recording starts and cleared only by a successful save. Together with changes, it
     * makes the back button ask before deleting the file.
     */
    private var recorded:Boolean = false
    internal var toolbar: Toolbar? = null
    internal var title: EditText? = null
    /**
     * Set to 1 by any edit of the title and back to 0 only by a successful save. Only the value 1
     * is checked.
     */
    internal var changes:Int = 0
    /**
     * Built once in onCreate and reused. Each back press sets its message and buttons again before
     * showing it.
     */
    internal var builder:AlertDialog.Builder? = null

    // Updates the seek bar and position text while playing
    private var run: Runnable? = null

    // Elapsed time of the current recording
    internal var startTime = 0L
    /**
     * Time since startTime, in milliseconds, refreshed on each counter pass.
     */
    internal var timeInMilliseconds= 0L
    /**
     * timeSwap plus timeInMilliseconds. Because timeSwap is reset to 0 after each stop, this is
     * the length of the current recording only.
     */
    internal var updateTime= 0L
    /**
     * Added to on stop and then zeroed in the same branch, so each new recording's counter starts
     * at 00:00.
     */
    internal var timeSwap = 0L

    /**
     * Runs the recording counter, while seekHandler runs the playback updates. Both are created
     * with the activity.
     */
    internal var customHandler = Handler()

    private val  seekHandler = Handler()

    /**
     * filename and path live in the companion, so they are shared across instances and rewritten
     * by every onCreate.
     */
    companion object{
        const val LOG_TAG = "VOICE_RECORDER"
        const val REQUEST_CODE = 10
        var filename: String? = null
        var path: String? = null
    }

    /**
     * Turns milliseconds into text, padded as 00:ss under a minute and written as m:ss from one
     * minute up. For example, 9,000 gives "00:09" and 75,000 gives minutes 1, seconds 75, newSec
     * 15, "1:15". Minutes are not padded, so 125,000 gives "2:05".
     */
    fun calculateDuration(duration: Int):String?{
        // Calculate Duration of Audio Files
        var sec = ""
        val minutes =  TimeUnit.MILLISECONDS.toMinutes(duration.toLong())
        val seconds =  TimeUnit.MILLISECONDS.toSeconds(duration.toLong())
        var newSec: Long
        if (minutes == 0L){
            if (seconds < 10){
                sec = "00:0" + seconds
            }else if (seconds >= 10){
                sec = "00:"+seconds.toString()
            }
            return sec

        }else if (minutes != 0L && seconds < 60){
            return  sec
        }else if (minutes !=0L && seconds >=60){
            newSec = seconds - (60 * minutes)
            if (newSec < 10){
                sec = minutes.toString()+":0"+newSec
            }else if (newSec >= 10){
                sec = minutes.toString()+":"+newSec.toString()
            }
            return sec
        }

        return sec
    }

    /**
     * Picks the recorder step for the record button. Both branches return Unit.
     */
    private fun onRecord(start: Boolean) = if (start) {
        startRecording()
    } else {
        stopRecording()
    }

    /**
     * Audio source, output format, output file and encoder are set in this order before prepare. A
     * failed prepare is only logged, and start then throws to the record tap's catch, which skips
     * the rest of that tap, including the flip of recording.
     */
    private fun startRecording() {
        mediaRecorder = MediaRecorder()
        mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
        // Every recording on this screen writes to the same filename, so recording again replaces
        // the earlier take.
        mediaRecorder!!.setOutputFile(filename)
        mediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
        try {
            mediaRecorder!!.prepare()
        } catch (e: Exception) {
            Log.d(LOG_TAG, "prepare() failed")
        }
        mediaRecorder!!.start()
    }

    /**
     * Ends the file and releases the microphone. Clearing the field lets onStop tell that no
     * recorder is held.
     */
    private fun stopRecording() {
        mediaRecorder!!.stop()
        mediaRecorder!!.release()
        mediaRecorder = null
    }

    override fun onBackPressed() {
        // Asks only when the title was edited or something was recorded. Otherwise the screen
        // closes at once.
        if (changes == 1 || recorded){
            builder!!.setCancelable(false)
            builder!!.setMessage("Do you want to quit without saving?")
            builder!!.setPositiveButton("Quit", object:DialogInterface.OnClickListener{
                override fun onClick(di: DialogInterface, i: Int) {
                    try {
                        // Quit deletes the recorded file. finally closes the screen whether the
                        // delete succeeded, returned false or threw.
                        if (File(filename!!).delete()){
                            di.dismiss()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }finally {
                        finish()
                    }
                }

            })
            builder!!.setNegativeButton("No", object:DialogInterface.OnClickListener{
                override fun onClick(di: DialogInterface, i: Int) {
                    di.dismiss()
                }
            })
            builder!!.create().show()
        }else{
            finish()
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_voice_recoder)
        builder = AlertDialog.Builder(this@VoiceRecorderActivity)

        db = UserDatabase(applicationContext)
        title = findViewById(R.id.title)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.colorGrey)
        }
        assert(actionBar != null)
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeButtonEnabled(true)
        actionBar.title = "Add Voice Note"
        // The toolbar's up arrow runs the same discard check as the back button.
        toolbar!!.setNavigationOnClickListener { onBackPressed() }

        path = Res.Storage.VoiceNotes
        // The name is path, a fixed prefix and a timestamp to the second, with no extension. path
        // is joined without a separator, so its value must end with one for the file to land
        // inside the folder.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        filename = path + "hlaak_" + timeStamp

        try {
            // mkdirs returns false if the folder already exists, so the log line appears only when
            // the folder is made. onRequestPermissionsResult repeats this step after the user
            // answers.
            if (File(path!!).mkdirs()) {
                Log.i("Note", "Created Voice notes folder")
            }
        }catch (e:Exception){
            e.printStackTrace()
        }

        // The answer arrives in onRequestPermissionsResult, which sets permissionGranted.
        ActivityCompat.requestPermissions(this,permissions, REQUEST_CODE)

        val play = findViewById<ImageView>(R.id.play)
        val add = findViewById<ImageView>(R.id.add)
        val note = findViewById<TextView>(R.id.note)
        val seekbar = findViewById<SeekBar>(R.id.seekbar)
        val cardView = findViewById<CardView>(R.id.cardView)

        val countText = findViewById<TextView>(R.id.count)

        mediaPlayer = MediaPlayer()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mediaPlayer!!.setAudioAttributes(
                    AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
            )
        }
        // Play and seek stay off until a recording stops, because the player has nothing loaded
        // before then.
        seekbar.isEnabled = false
        play.isEnabled = false

        try {
            // Before anything is recorded, the file at filename has no audio, so this can fail.
            // The exception is only printed, and a stop reloads the player later.
            mediaPlayer!!.setDataSource(filename)
            mediaPlayer!!.prepare()
        }catch (e:Exception){
            e.printStackTrace()
        }

        seekbar.setOnSeekBarChangeListener(object:SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only drags move the player. The runnable's own progress updates arrive with
                // fromUser false, so they never call seekTo.
                if (fromUser){
                    mediaPlayer!!.seekTo(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })

        play.setOnClickListener {
            if (!mediaPlayer!!.isPlaying){
                mediaPlayer!!.start()
                play.setImageResource(R.drawable.ic_pause_circle_filled_black_24dp)

                // Updates the seek bar and position text every 100 ms. It re-posts itself before
                // checking whether playback has stopped. The chain of an earlier play press ends
                // first, so one chain runs.
                seekHandler.removeCallbacksAndMessages(null)
                run = Runnable {
                    seekbar.progress = mediaPlayer!!.currentPosition
                    seekHandler.postDelayed(run!!,100)
                    val currentPos = mediaPlayer!!.currentPosition

                    if (!mediaPlayer!!.isPlaying){
                        play.setImageResource(R.drawable.ic_play_circle_filled_black_24dp)
                        // When playback has reached the end, position equals duration, so the bar
                        // jumps back to 0. The next start plays again from the beginning.
                        if (mediaPlayer!!.duration == mediaPlayer!!.currentPosition){
                            seekbar.progress = 0
                        }
                    }
                    // Show the current position against the total duration
                    var sec = ""
                    // The text is only updated when the position is not zero. From one minute up,
                    // minutes are written unpadded. For example, 83,400 ms gives minutes 1,
                    // seconds 83, newSec 23, "1:23/" plus the total.
                    if (currentPos != 0){
                        val minutes =  TimeUnit.MILLISECONDS.toMinutes(currentPos.toLong())

                        val seconds =  TimeUnit.MILLISECONDS.toSeconds(currentPos.toLong())
                        var newSec:Long
                        if (minutes == 0L){
                            if (seconds < 10){
                                sec = "00:0$seconds"
                            }else if (seconds >= 10){
                                sec = "00:"+Integer.toString(seconds.toInt())
                            }
                            note.text = "$sec/"+calculateDuration(mediaPlayer!!.duration)

                        }else if (minutes != 0L && seconds >= 60){
                            newSec = seconds - (60 * minutes)
                            if (newSec < 10){
                                sec = "0$newSec"
                            }else if (newSec >= 10){
                                sec = "" + newSec
                            }
                            note.text= "$minutes"+":"+sec+ "/" + calculateDuration(mediaPlayer!!.duration)
                        }
                    }
                }
                run!!.run()
            }else{
                mediaPlayer!!.pause()
                play.setImageResource(R.drawable.ic_play_circle_filled_black_24dp)
            }
        }

        // Reposts itself with no delay, so it runs on every pass of the main looper until the stop
        // tap removes it. For example, updateTime 125,400 gives secs 125, mins 2, seconds 5,
        // "02:05".
        val runnable = object:Runnable{
            @SuppressLint("DefaultLocale", "SetTextI18n")
            override fun run() {
                timeInMilliseconds = SystemClock.uptimeMillis() - startTime
                updateTime = timeSwap + timeInMilliseconds

                val secs = (updateTime / 1000).toInt()
                val mins = secs / 60
                val seconds = secs % 60
                countText.text = "" + String.format("%02d", mins) + ":" + String.format("%02d", seconds)
                customHandler.postDelayed(this,0)
            }
        }


        // Any change to the title, typed or otherwise, marks the note as edited for the
        // back-button check.
        title!!.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                changes = 1
            }

        })


        add.setOnClickListener {
            try {
                if (permissionGranted) {
                    // The start path starts the recorder first. If start throws, the counter, the
                    // recorded flag and the views stay unchanged.
                    if (recording){
                        onRecord(true)
                        startTime = SystemClock.uptimeMillis()
                        customHandler.postDelayed(runnable,0)
                        recorded  = true
                        // Play is hidden and the player card made invisible while recording, so
                        // the old take can't be played during a new one.
                        play.visibility = View.GONE
                        add.setImageResource(R.drawable.ic_stop_black_24dp)
                        cardView.visibility = View.INVISIBLE
                        countText.visibility = View.VISIBLE
                    }else{
                        // The counter is stopped before the recorder, then every time field is
                        // zeroed for the next recording.
                        timeSwap += timeInMilliseconds
                        customHandler.removeCallbacks(runnable)
                        play.visibility = View.VISIBLE
                        countText.visibility = View.INVISIBLE
                        onRecord(false)
                        add.setImageResource(R.drawable.recorder)
                        timeInMilliseconds = 0L
                        updateTime = 0L
                        startTime = 0L
                        timeSwap = 0L
                        try {
                            // The recorded file is loaded into the player only after stopRecording
                            // has released the recorder, which finishes writing the file. reset
                            // empties the player, which holds the last recording after a re-record.
                            mediaPlayer!!.reset()
                            mediaPlayer!!.setDataSource(filename)
                            mediaPlayer!!.prepare()
                        }catch (e:Exception){
                            e.printStackTrace()
                        }
                        cardView.visibility = View.VISIBLE
                        // Duration is read after prepare. The seek bar max uses the same
                        // milliseconds as seekTo and currentPosition.
                        note.text = "00:00/" + calculateDuration(mediaPlayer!!.duration)
                        seekbar.isEnabled = true
                        play.isEnabled = true
                        seekbar.max = mediaPlayer!!.duration
                        seekbar.tag = 0
                    }
                    // The flag flips only on a tap that recorded or stopped, not on one that asked
                    // for permissions.
                    recording = !recording
                }else {
                    ActivityCompat.requestPermissions(this@VoiceRecorderActivity,permissions, REQUEST_CODE)
                }
            }catch (e: Exception){
                e.printStackTrace()
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The inflated menu supplies the save item handled in onOptionsItemSelected.
        menuInflater.inflate(R.menu.add_camera_toolbar, menu)
        return true
    }

    override fun onDestroy() {
        // The seek bar updates end and the player is released with the screen.
        seekHandler.removeCallbacksAndMessages(null)
        if (mediaPlayer != null) {
            // The player is stopped and released, and the field still holds it afterwards.
            mediaPlayer!!.stop()
            mediaPlayer!!.release()
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only save is handled. true is returned for every item.
        when (item.itemId) {
            R.id.save -> {
                // The edit flag and recorded are cleared only by a save that succeeds, so a
                // refused save keeps the typed title and the recording.
                if (TextUtils.isEmpty(title!!.text)){
                    title!!.error = "Provide Title"
                }else if (!recorded){
                    Toast.makeText(this,"Add a Voice note",Toast.LENGTH_SHORT).show()
                }else {
                    // Stores the title, the file path and the current time in epoch milliseconds.
                    // If addVoice returns false, nothing is shown and the screen stays open.
                    if (db!!.addVoice(title!!.text.toString(), filename!!,Date().time)){
                        recorded = false
                        changes = 0
                        Toast.makeText(this,"Saved Successfully",Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }
        }
        return true
    }

    override fun onPause() {
        // Playback pauses whenever the screen leaves the foreground. The seek bar chain keeps
        // running, and the play icon is switched back by the chain's next pass.
        if (mediaPlayer != null)
            mediaPlayer!!.pause()
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode){
            REQUEST_CODE ->{
                // Index 0 is RECORD_AUDIO and index 1 is WRITE_EXTERNAL_STORAGE, matching the
                // order of the permissions array. Both must be granted.
                permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED

                try {
                    // Retries the folder creation, since storage permission may have just been
                    // granted.
                    if (File(path!!).mkdirs()) {
                        Log.i("Note", "Created Voice notes folder")
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                }

            }
        }
    }

    override fun onStop() {
        super.onStop()
        // A non-null recorder means a recording is running, or one whose start threw before the
        // field was cleared.
        if (mediaRecorder != null) {
            // A recording in progress is stopped as the Stop tap stops it, so the file is finished
            // and ready to play on return, and the microphone is not held in the background. A
            // recorder that never started is released.
            if (!recording) findViewById<View>(R.id.add).performClick()
            // After the simulated Stop tap the field is already null, so this ?. call does
            // nothing. Otherwise it releases the recorder.
            mediaRecorder?.release()
            mediaRecorder = null
        }
    }
}
