/*
 * Restores a user's backed-up notes from the server into the local database, then opens
 * HomeMainActivity. onCreate posts the stored user id, the JSON array returned is filtered against
 * the database into onlineArray, and save writes text entries directly and image entries as a
 * database row plus a background download. count, changed only on the main thread, tallies
 * finished entries, and done leaves once it reaches the size of onlineArray. Saving needs storage
 * write permission; when it is missing, save stops and the permission result calls save again.
 */
package com.rensarix.notebook

import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.rensarix.notebook.arrays.OnlineArray
import com.rensarix.notebook.database.UserDatabase
import com.rensarix.notebook.links.Res
import com.rensarix.notebook.online.Online
import com.rensarix.notebook.shared.Shared
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.HashMap
import org.json.JSONArray

class SyncActivity : AppCompatActivity() {
    /**
     * Entries still to be written by this sync; getSaved fills it, save and done read it.
     */
    private var onlineArray: OnlineArray? = OnlineArray()
     /**
      * Opened in onCreate; getSaved uses it to skip existing notes and save to add new ones.
      */
     var database: UserDatabase? = null
     var textview: TextView? = null
     /**
      * Example: two text entries and one image give 2 after save's loop, and 3 once the download
      * thread reports.
      */
     var count = 0
    /**
     * Does nothing until every entry is counted, so calls made while downloads still run are
     * ignored. With an empty onlineArray, 0 >= 0 holds and it leaves at once.
     */
    private fun done(message: String) {
        if (count >= onlineArray!!.size) {
            try {
                Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Navigation sits in finally so a failing toast still leaves this screen.
                startActivity(Intent(applicationContext, HomeMainActivity::class.java))
                finish()
            }
        }
    }
    /**
     * Runs the download on a new thread and returns false straight away, before the file is
     * written, so the value says nothing about the outcome.
     */
    private fun downloadFile(urlSrc: String, filename: String?): Boolean {
        val thread : Thread = object : Thread(){
            override fun run() {
                super.run()
                val url: URL

                url = URL(urlSrc)
                try {
                    // decodeStream gives null for data it can't decode; that is turned into an
                    // IOException so the catch and finally handle it like a network failure.
                    val bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream())
                        ?: throw IOException("$urlSrc is not an image")
                    val f = File(filename!!)
                    f.parentFile?.mkdirs()
                    val fos = FileOutputStream(f)
                    // The file is written as PNG whatever format the server sent; PNG is lossless,
                    // so the quality 100 is ignored.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                    fos.flush()
                    fos.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    // count is raised on success and on failure alike, so a failed image still lets
                    // the sync finish; it is raised on the main thread, as save and the other
                    // downloads raise it too, so no raise is lost and only the last opens home.
                    runOnUiThread {
                        count++
                        done("Thanks for waiting")
                    }
                }
            }
        }
        thread.start()
        return false
    }

    /**
     * Sends user_id as a POST form field to Res.RETRIEVE through Volley. Volley runs the listeners
     * on the main thread, so count updates here share the thread with those posted by
     * downloadFile.
     */
    @SuppressLint("SetTextI18n")
    private fun getSaved(userId: String) {
        textview!!.text = "Retrieving data..."
        val request: StringRequest =
            object : StringRequest(Method.POST, Res.RETRIEVE,
                Response.Listener { response ->
                    try {
                        // Anything not shaped like a JSON array, or the empty array "[]" with
                        // length 2, counts as no backup; onlineArray is still empty then, so done
                        // goes home.
                        if (!response.startsWith("[") || !response.endsWith("]") || response.length <= 2) {
                            Toast.makeText(this@SyncActivity, "No Backup found", Toast.LENGTH_SHORT).show()
                            done("No Backup found")
                            return@Listener
                        }
                        val array = JSONArray(response)
                        // Cleared so a parse never appends to earlier entries.
                        onlineArray!!.clear()
                        for (i in 0 until array.length()) {
                            val jsonObject = array.getJSONObject(i)
                            val time = jsonObject.getLong("time")
                            val title = jsonObject.getString("title")
                            val fav = jsonObject.getInt("fav")
                            val type = jsonObject.getInt("type")
                            val src = jsonObject.getString("src")
                            val message = jsonObject.getString("message")
                            var entry: Online
                            // Both branches do the same: an entry is skipped when the database
                            // lookup for its time returns a non-zero count, so syncing twice
                            // doesn't add a note again. The JSON index becomes the id, so ids have
                            // gaps where entries were skipped.
                            if (type == UserDatabase.TYPE_CAMERA) {
                                val duplicates = database!!.getDuplicatesByTime(time)!!
                                if (duplicates.count > 0) {
                                    continue
                                }
                                entry = Online(i.toString(), title, message, fav, time, true, 1, type, src, 0)
                                onlineArray!!.add(entry)
                            } else {
                                val duplicates = database!!.getDuplicatesByTime(time)!!
                                if (duplicates.count > 0) {
                                    continue
                                }
                                entry = Online(i.toString(), title, message, fav, time, true, 1, type, src, 0)
                                onlineArray!!.add(entry)
                            }
                        }
                        save()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // The entries listed before the failing one are dropped, so done can finish.
                        onlineArray!!.clear()
                        done(e.toString())
                    }
                }, Response.ErrorListener {
                    // Every Volley error gets this message; onlineArray is still empty, so done
                    // leaves for the home screen.
                    done("No internet connection")
                }) {
                @Throws(AuthFailureError::class)
                override fun getParams():
                        MutableMap<String, String> {
                    val params: MutableMap<String, String> = HashMap<String, String>()
                    params["user_id"] = userId
                    return params
                }
            }
        val requestQueue = Volley.newRequestQueue(this)
        requestQueue.add(request)
        requestQueue.start()
    }

    @SuppressLint("SetTextI18n")
    private fun save() {
        // Without the permission nothing is saved; on API 23 and up a dialog offers to ask for it
        // with request code 10.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                showMessage(DialogInterface.OnClickListener { _, _ ->
                    requestPermissions(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        10
                    )
                })
            }
        } else {
            textview!!.text = "Saving data..."
            for (i in 0 until onlineArray!!.size) {
                val online = onlineArray!![i] as Online
                val title = online.title
                val message = online.content
                val fav = online.fav
                val time = online.time
                val type = online.type
                // The local name is the last segment of src: "backup/u1/photo.png" gives
                // DONOTDELETE + "/photo.png", the same name downloadFile writes to, so the stored
                // path points at the downloaded file.
                val path = Res.Storage.DONOTDELETE + "/" + online.src.substring(
                    online.src.lastIndexOf("/") + 1
                )
                // Only entries with state 1 are written, and each one stored is set to 2.
                if (online.state == 1) {
                    if (type == UserDatabase.TYPE_TEXT) {
                        if (database!!.addText(title, message, time, fav, 1)) {
                            online.state = 2
                        }
                        // Counted whether or not addText succeeded, so a failed insert still lets
                        // done finish.
                        count++
                    } else {
                        val added = database!!.addImage(path, time, message, 1, fav)
                        if (added) {
                            val downloadFolder =
                                Res.Storage.DONOTDELETE + "/"
                            if (added) {
                                online.state = 2
                            }
                            // The download address is Res.MAIN, then "backup/", then src
                            // unchanged.
                            val url = StringBuilder(Res.MAIN + "backup/")
                                .append(online.src).toString()
                            // Image entries are counted by their download thread, or below when
                            // addImage fails.
                            downloadFile(
                                url,
                                StringBuilder(downloadFolder).append(
                                    online.src.substring(
                                        online.src.lastIndexOf("/") + 1
                                    )
                                ).toString()
                            )
                        } else {
                            count++
                        }
                    }
                }
            }
            // Text-only syncs reach the total here; with images pending this returns without
            // leaving, and the last download's done call navigates.
            done("Thank you for waiting")
        }
    }

    private fun showMessage(onClickListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this).setMessage("You need to allow access to your storage")
            .setPositiveButton("Ok", onClickListener).setNegativeButton("Cancel", null).create()
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sync)
        database = UserDatabase(this)
        textview = findViewById(R.id.note)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.colorGrey)
        }

        val shared = Shared(this)
        val user = shared.userId
        // A user id must already be stored; a null here throws before any request is sent.
        getSaved(user!!)

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // 10 is the request code every permission request in this class uses.
        if (requestCode == 10) {
            // Only the first result is read, as exactly one permission is asked for; an interrupted
            // request gives none.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                save()
            } else {
                // On refusal the dialog is shown, and the request is repeated at once only while the
                // system would still show its dialog; after "don't ask again" only the dialog's Ok
                // asks, so a refusal does not loop.
                showMessage(DialogInterface.OnClickListener { _, _ ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            10
                        )
                    }
                })
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), 10
                    )
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


}
