/*
 * Lists the local notes still waiting for upload, lets the user include or leave out camera notes,
 * and posts each chosen note to one of four server endpoints through a single Volley queue.
 * refresh rebuilds onlineArray from the database cursor and switches between the empty view and
 * the summary text. backUp copies the selected notes into a per-run list and queues one request
 * per note. The callbacks share count and errorsDetected, so whichever reply brings count up to
 * the list size restores the layout and calls doneJob. doneJob reports the outcome and runs
 * refresh again. The options menu shows the user id as a QR code, which can be saved as a PNG at
 * path.
 */
package com.rensarix.notebook

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.snackbar.Snackbar
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.rensarix.notebook.arrays.OnlineArray
import com.rensarix.notebook.database.UserDatabase
import com.rensarix.notebook.links.Res
import com.rensarix.notebook.online.Online
import com.rensarix.notebook.shared.Shared
import com.journeyapps.barcodescanner.BarcodeEncoder

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

import org.json.JSONArray

class OnlineBackupActivity : AppCompatActivity() {

    /**
     * Created once in onCreate; every backup request of every run is added to this same queue.
     */
    private lateinit var requestQueue : RequestQueue
    private lateinit var database : UserDatabase
    /**
     * Notes eligible for backup, cleared and refilled by each refresh; backUp reads its candidates
     * from here.
     */
    private lateinit var onlineArray : OnlineArray
    /**
     * Progress overlay that show and hide swap with parent while requests are in flight.
     */
    private lateinit var progress:View
    private lateinit var note:TextView
    private lateinit var backupBtn:Button
    private lateinit var alert:AlertDialog.Builder
    private lateinit var imageEnabled:Switch
    private lateinit var parent:LinearLayout
    /**
     * Fixed file in Res.Storage.HOME that the QR PNG is written to, so each save replaces the
     * previous image.
     */
    private lateinit var path:File
    private lateinit var progressText:TextView
    /**
     * Notes finished in the current run, whether by reply, error or skip; reaching the run's list
     * size triggers hide and doneJob.
     */
    private var count = 0
    /**
     * Set by any error listener during a run; doneJob reads it to choose between the Retry state
     * and the success message.
     */
    private var errorsDetected = false
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onlinebackup)
        requestQueue = Volley.newRequestQueue(applicationContext)
        progress = findViewById(R.id.progress)
        parent = findViewById(R.id.content)
        progressText = progress.findViewById(R.id.note)
        note =  findViewById(R.id.note)
        backupBtn = findViewById(R.id.backup)
        imageEnabled = findViewById(R.id.images_enabled)
        progressText.text = "Please wait while My Notebook is sending your notes to the server"

        alert = AlertDialog.Builder(this)

        // Camera notes are included by default; refresh and backUp both read this switch.
        imageEnabled.isChecked = true

        // Toggling rebuilds the list so camera notes appear or drop out, and brings back the
        // button that a successful run hid.
        imageEnabled.setOnClickListener {
            refresh()
            backupBtn.visibility = View.VISIBLE
        }

        // Status bar styling: the translucent flag is cleared so the grey colour set below is
        // drawn behind the status bar.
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
        // mkdir creates only the last folder level, and its result is just logged; a failure
        // surfaces later when the QR file is written.
        val dir = File(Res.Storage.HOME)
        if(!dir.exists()){
            Log.d("Notebook","" + dir.mkdir())
        }
        path = File(dir, "/qr_image.png")
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        // The bar exists only because setSupportActionBar ran on the line above; without that call
        // this assertion throws.
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeButtonEnabled(true)
        actionBar.title = "Online Backup"
        toolbar.setNavigationOnClickListener { finish() }
        onlineArray = OnlineArray()
        database = UserDatabase(applicationContext)
        // Must run after onlineArray and database are assigned, since refresh reads both.
        refresh()
        backupBtn.setOnClickListener{
            backUp()
        }
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.online_back_up_menu,menu)
        // The shared menu resource also holds search and backup entries, which are removed on this
        // screen.
        menu.removeItem(R.id.app_bar_search)
        menu.removeItem(R.id.backup)
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.generate -> {
                // The stored user id is asserted non-null, so choosing this item with no id saved
                // throws.
                generate(Shared(applicationContext).userId!!)
            }
        }
        return true
    }
    @SuppressLint("SetTextI18n")
    private fun refresh() {
        val cursor = database.notes
        if (cursor != null) {
            onlineArray.clear()
            while(cursor.moveToNext()){
                val time= cursor.getLong(cursor.getColumnIndex("time"))
                val title= cursor.getString(cursor.getColumnIndex("title"))
                val fav = cursor.getInt(cursor.getColumnIndex("favourite"))
                val id= cursor.getInt(cursor.getColumnIndex("id")).toString()
                val body= cursor.getString(cursor.getColumnIndex("body"))
                val src = cursor.getString(cursor.getColumnIndex("src"))
                val type = cursor.getInt(cursor.getColumnIndex("type"))
                val status = cursor.getInt(cursor.getColumnIndex("status"))
                val note = Online(id,title!!,body!!,fav,time,true,3,type,src!!,status)
                // Only status 0 or 2 qualifies. Text notes always go in, camera notes only while
                // the switch is on, and other types never do. For example, a status 1 text note
                // and a status 0 camera note with the switch off are both left out.
                if(status == 0|| status == 2){
                    if (type == UserDatabase.TYPE_TEXT) {
                        onlineArray.add(note)
                    }else if(type == UserDatabase.TYPE_CAMERA){
                        if (imageEnabled.isChecked){
                            onlineArray.add(note)
                        }
                    }
                }
            }
            cursor.close()
        }
        val empty = findViewById<View>(R.id.empty)
        val emptyText = empty.findViewById<TextView>(R.id.note)
        emptyText.text = "There is nothing to backup"

        // With nothing to send, the list layout is hidden and the empty view shown. Otherwise the
        // count is written, e.g. three notes give "You are about to save 3 notes"; passing the
        // digits through fromHtml leaves them unchanged.
        if(onlineArray.size == 0){
            val relativeLayout = findViewById<RelativeLayout>(R.id.relative_layout)!!
            relativeLayout.visibility = View.GONE
            empty.visibility = View.VISIBLE
        }else{
            empty.visibility = View.GONE
            val relativeLayout = findViewById<RelativeLayout>(R.id.relative_layout)
            relativeLayout.visibility = View.VISIBLE
            note.text = "You are about to save ${HtmlCompat.fromHtml("" + onlineArray.size,
                HtmlCompat.FROM_HTML_MODE_LEGACY)} notes"
        }

    }
    /**
     * Encodes the user id into a 400×400 QR matrix, renders it to a bitmap and shows it in a
     * dialog. The alert builder is a shared field, so its view and buttons are set again on every
     * call.
     */
    private fun generate(userId:String) {
        val view =
            LayoutInflater.from(this).inflate(R.layout.generated_qr_online_item, null)
        alert.setView(view)
        alert.setCancelable(false)
        try {
            // Any exception from encoding or rendering is caught at the bottom and only printed,
            // so no dialog appears in that case.
            val bits = MultiFormatWriter().encode(userId, BarcodeFormat.QR_CODE, 400, 400)
            val barcodeEncoder = BarcodeEncoder()
            val bitmap = barcodeEncoder.createBitmap(bits)
            val qr = view.findViewById<ImageView>(R.id.code)
            qr.setImageBitmap(bitmap)
            alert.setPositiveButton("Save") { _: DialogInterface?, _: Int ->
                try {
                    val fos = FileOutputStream(path)
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                    fos.flush()
                    fos.close()
                    val contentUri = Uri.fromFile(path)
                    // Asks the media scanner to index the file so it shows up in gallery apps; a
                    // write failure skips this and shows the toast instead.
                    val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri)
                    this@OnlineBackupActivity.sendBroadcast(mediaScanIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(applicationContext, "The QR image could not be saved", Toast.LENGTH_SHORT).show()
                }
            }
            alert.setNegativeButton("Cancel") { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
            }
            alert.create().show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Hides the content and shows the overlay while a run is active.
     */
    private fun show(){
        progress.visibility = View.VISIBLE
        parent.visibility = View.GONE
    }
    /**
     * Restores the content once the last note of a run has finished.
     */
    private fun hide(){
        progress.visibility = View.GONE
        parent.visibility = View.VISIBLE
    }
    @SuppressLint("SetTextI18n")
    private fun doneJob(){
        if(errorsDetected){
            backupBtn.text = "Retry"
            Snackbar.make(findViewById(R.id.parent),"An error occurred",Snackbar.LENGTH_LONG).show()
        }else{
            backupBtn.visibility = View.GONE
            Snackbar.make(findViewById(R.id.parent),"Notes are saved Successfully",Snackbar.LENGTH_LONG).show()
        }
        refresh()
    }
    @SuppressLint("SetTextI18n")
    private fun backUp() {
        // The counter and the error flag are reset for each run, since the finish check compares
        // the counter against the size of this run's list and a retry reports only its own errors.
        count = 0
        errorsDetected = false
        // Per-run list of selected notes; its size, not onlineArray's, is the threshold the
        // callbacks compare count against.
        val online = OnlineArray()
        // Read at tap time from the same switch as imageEnabled, so it matches the filter refresh
        // used.
        val enabled = findViewById<Switch>(R.id.images_enabled).isChecked
        for (i in 0 until onlineArray.size) {
            val note = onlineArray[i]
            if (note!!.isSelected) {
                online.add(note)
            }
        }
        // Four requests are built for every note, but at most one is queued, chosen by type and
        // status below.
        for (note in online) {
            show()
            // First upload of a text note.
            val indexRequest: StringRequest =
                object : StringRequest(Method.POST, Res.BACKUP, Response.Listener { response: String ->
                    try {
                        // The server is expected to reply with a JSON array whose first object
                        // holds "result" and "cursor". Here "cursor" is the local note id that is
                        // marked with status 1. A malformed reply is caught and only logged; it
                        // is still counted as done.
                        val result = JSONArray(response).getJSONObject(0).getString("result")
                        // The reply is parsed twice, once per field; both parses must succeed
                        // before the local status changes.
                        val id = JSONArray(response).getJSONObject(0).getString("cursor")
                        if (result == "success") {
                            val db = UserDatabase(applicationContext)
                            // A fresh database helper marks the note as uploaded, so the next
                            // refresh leaves it out.
                            db.updateStatus(id, 1)
                        } else {
                            Toast.makeText(applicationContext, result, Toast.LENGTH_SHORT).show()
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Incremented after the status update, so the refresh that doneJob runs
                    // already sees this note as sent.
                    count++
                    if (count >= online.size) {
                        hide()
                        doneJob()
                    }
                }, Response.ErrorListener { _: VolleyError? ->
                    count++
                    errorsDetected = true
                    // A failed request still counts as finished, so one network error does not
                    // leave the overlay up; it only flips the result to Retry.
                    if (count >= online.size) {
                        hide()
                        doneJob()
                    }
                    Snackbar.make(
                        findViewById(R.id.parent),
                        "Check internet connection",
                        Snackbar.LENGTH_SHORT
                    ).show()
                }) {
                    // Volley calls this when it builds the form body. message_id joins the user id
                    // and the note time, e.g. user "42" and time 1234 give "42_1234".
                    override fun getParams(): MutableMap<String, String> {
                        val params = HashMap<String, String>()
                        if (note != null) {
                            val shared = Shared(applicationContext)
                            val userId = shared.userId!!
                            params["user_id"] = userId
                            params["id"] = note.id
                            params["fav"] = note.fav.toString()
                            params["time"] = note.time.toString()
                            params["message_id"] = "${userId}_${note.time}"
                            params["key"] = note.type.toString()
                            params["message"] = note.content
                            params["title"] = note.title
                            params["src"] = note.src
                        }
                        return params
                    }
                }
            // First upload of a camera note; besides the note fields it sends the file name and
            // the image as text.
            val imagesRequest: StringRequest =
                object : StringRequest(
                    Method.POST,
                    Res.BACKUP_IMAGES,
                    Response.Listener { response: String ->
                        try {
                            val result = JSONArray(response).getJSONObject(0).getString("result")
                            val id = JSONArray(response).getJSONObject(0).getString("cursor")
                            if (result == "success") {
                                val db = UserDatabase(applicationContext)
                                db.updateStatus(id, 1)
                            } else {
                                Toast.makeText(applicationContext, result, Toast.LENGTH_SHORT).show()
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        count++
                        if (count >= online.size) {
                            hide()
                            doneJob()
                        }

                    },
                    Response.ErrorListener {
                        count++
                        errorsDetected = true
                        if (count >= online.size) {
                            hide()
                            doneJob()
                        }
                        Snackbar.make(
                            findViewById(R.id.parent),
                            "Check internet connection",
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                ) {

                    override fun getParams(): Map<String, String?> {
                        val params = HashMap<String, String?>()
                        if (note != null) {
                            val shared = Shared(applicationContext)
                            val userId = shared.userId!!
                            params["user_id"] = userId
                            params["id"] = note.id
                            params["fav"] = note.fav.toString()
                            params["time"] = note.time.toString()
                            params["message_id"] = "${userId}_${note.time}"
                            val filePath = note.src
                            // Keeps the part after the last slash, e.g. "/a/b/pic.png" gives
                            // "pic.png". With no slash, lastIndexOf returns -1, so the position is
                            // 0 and the whole path is used.
                            val position = filePath.lastIndexOf("/")+1
                            val name = filePath.substring(position)
                            params["name"] = name
                            params["key"] = note.type.toString()
                            params["message"] = note.content
                            // The image is read from disk, re-encoded as PNG and Base64-encoded
                            // each time Volley builds this request's body.
                            params["pic"] = filePath.convertBitmapToString()
                        }
                        return params
                    }
                }
            // Re-send of a text note that already has status 2. Compared with indexRequest it
            // omits time, key and src.
            val syncTextRequest: StringRequest =
                object : StringRequest(Method.POST, Res.SYNC_TEXT, Response.Listener { response: String ->
                    try {
                        val result = JSONArray(response).getJSONObject(0).getString("result")
                        val id = JSONArray(response).getJSONObject(0).getString("cursor")
                        if (result == "success") {
                            val db = UserDatabase(applicationContext)
                            db.updateStatus(id, 1)
                        } else {
                            Toast.makeText(applicationContext, result, Toast.LENGTH_SHORT).show()
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    count++
                    if (count >= online.size) {
                        hide()
                        doneJob()
                    }

                }, Response.ErrorListener { error: VolleyError? ->
                    count++
                    errorsDetected = true
                    if (count >= online.size) {
                        hide()
                        doneJob()
                    }
                    Snackbar.make(
                        findViewById(R.id.parent),
                        "Check internet connection",
                        Snackbar.LENGTH_SHORT
                    ).show()
                }) {
                    override fun getParams(): MutableMap<String, String> {
                        val params = HashMap<String, String>()
                        if (note != null) {
                            val shared = Shared(applicationContext)
                            val userId = shared.userId!!
                            params["user_id"] = userId
                            params["id"] = note.id
                            params["fav"] = note.fav.toString()
                            params["message_id"] = "${userId}_${note.time}"
                            params["message"] = note.content
                            params["title"] = note.title
                        }
                        return params
                    }
                }
            // Re-send of a status 2 camera note; unlike imagesRequest it omits time and key.
            val syncImagesRequest: StringRequest =
                object : StringRequest(
                    Method.POST,
                    Res.SYNC_IMAGES,
                    Response.Listener { response: String ->
                        try {
                            val result = JSONArray(response).getJSONObject(0).getString("result")
                            val id = JSONArray(response).getJSONObject(0).getString("cursor")
                            if (result == "success") {
                                val db = UserDatabase(applicationContext)
                                db.updateStatus(id, 1)
                            } else {
                                Toast.makeText(applicationContext, result, Toast.LENGTH_SHORT).show()
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        count++
                        if (count >= online.size) {
                            hide()
                            doneJob()
                        }

                    },
                    Response.ErrorListener {
                        // Flag and counter are updated before the finish check, as in the other
                        // error listeners, so doneJob sees this error.
                        errorsDetected = true
                        count++
                        if (count >= online.size) {
                            hide()
                            doneJob()
                        }
                        Snackbar.make(
                            findViewById(R.id.parent),
                            "Check internet connection",
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                ) {

                    override fun getParams(): Map<String, String?> {
                        val params = HashMap<String, String?>()
                        if (note != null) {
                            val shared = Shared(applicationContext)
                            val userId = shared.userId!!
                            params["user_id"] = userId
                            params["id"] = note.id
                            params["fav"] = note.fav.toString()
                            params["message_id"] = "${userId}_${note.time}"
                            val filePath = note.src
                            val position = filePath.lastIndexOf("/")+1
                            val name = filePath.substring(position)
                            params["name"] = name
                            params["message"] = note.content
                            params["pic"] = filePath.convertBitmapToString()
                        }
                        return params
                    }
                }
            // Notes with status 2 were sent before and go to the sync endpoints
            if (note!!.type == UserDatabase.TYPE_CAMERA && enabled) {
                if (note.status != 2) {
                    requestQueue.add(imagesRequest)
                } else {
                    requestQueue.add(syncImagesRequest)
                }
            } else if (note.type == UserDatabase.TYPE_TEXT) {
                if (note.status == 2) {
                    requestQueue.add(syncTextRequest)
                } else {
                    requestQueue.add(indexRequest)
                }
            } else {
                // Skipped notes still count towards finishing the job
                count++
                if (count >= online.size) {
                    hide()
                    doneJob()
                }
                continue
            }
            // start is called after each add; Volley's start stops any running dispatchers and
            // launches new ones over the same queue.
            requestQueue.start()
            // Shows the overlay again for each queued note; a note skipped above leaves it as it
            // was.
            show()
        }
    }
    /**
     * Treats the receiver as a file path. It decodes the image, compresses it as PNG into memory
     * and returns Base64 text; the DEFAULT flag wraps the output with line breaks.
     */
    fun String.convertBitmapToString():String{
        val bitmap = BitmapFactory.decodeFile(this)
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG,100,outputStream)
        val bytes = outputStream.toByteArray()
        return Base64.encodeToString(bytes,Base64.DEFAULT)
    }
}
