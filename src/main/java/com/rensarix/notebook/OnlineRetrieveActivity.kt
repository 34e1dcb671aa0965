/*
 * Shows a user's online note backup in a two-column grid and copies its entries into the local
 * database. On start it posts the stored user id to the retrieve endpoint, parses the JSON array
 * reply into OnlineR items kept in onlineArray, and refreshes the adapter; a QR scan can supply
 * another user id for the same load. Saving walks onlineArray, adds or updates rows matched by
 * time stamp, moves each handled item from state 1 to 2, and fetches image files on background
 * threads. The show and hide methods swap the progress panel and the content view around each load
 * and save.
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
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.snackbar.Snackbar
import com.google.zxing.integration.android.IntentIntegrator
import com.rensarix.notebook.adapter.OnlineRetrieveAdapter
import com.rensarix.notebook.arrays.OnlineRArray
import com.rensarix.notebook.database.UserDatabase
import com.rensarix.notebook.links.Res
import com.rensarix.notebook.online.OnlineR
import com.rensarix.notebook.shared.Shared
import org.json.JSONArray
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.HashMap

class OnlineRetrieveActivity : AppCompatActivity() {

    /**
     * Local store, created in onCreate, so any method that uses it must run after onCreate.
     */
    private var database: UserDatabase? = null
    /**
     * Built over onlineArray in onCreate; changes to that list appear only after a notify call.
     */
    private var adapter: RecyclerView.Adapter<*>? = null
    /**
     * Loading panel that takes the place of the content view while a load or save runs;
     * progressText sits inside it.
     */
    private var progress: View? = null
    /**
     * Items from the most recent load. It is refilled on each load with data and read by save.
     */
    private var onlineArray: OnlineRArray? = null
    private var progressText: TextView? = null

    /**
     * Content layout hidden while progress is visible. It is a different view from R.id.parent,
     * which anchors the Snackbar.
     */
    private var parent: LinearLayout? = null

    // One queue serves every load, scan and retry of this screen.
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    /**
     * Loads the backup for userId with a POST and rebuilds onlineArray from the reply, sending the
     * id as a form field through getParams. On a network error a Snackbar offers Retry, which
     * reloads with the stored user id rather than the userId passed here, so a retry after a scan
     * loads the signed-in user's backup.
     */
    @SuppressLint("SetTextI18n")
    private fun getSaved(userId: String?) {
        progressText!!.text = "Retrieving data..."
        show()
        val request: StringRequest = object : StringRequest(
                Method.POST, Res.RETRIEVE, object : Response.Listener<String?> {
            override fun onResponse(response: String?) {
                hide()

                try {

                    // Only an array with something between the brackets counts as data. "[]" has
                    // length 2 and leads to the "No Backup found" toast, as does an object or
                    // plain text. A null reply throws here and lands in the catch.
                    if (response!!.startsWith("[") && response.endsWith("]") && response.length > 2) {
                        val array = JSONArray(response)

                        // The list is cleared only after the reply parses as an array, so a
                        // malformed reply leaves the previous items on screen. A bad field in a
                        // later element stops the loop with the earlier items already added.
                        onlineArray!!.clear()


                        for (i in 0 until array.length()) {
                            val jsonObject = array.getJSONObject(i)
                            val time = jsonObject.getLong("time")
                            val title = jsonObject.getString("title")
                            val message = jsonObject.getString("message")
                            val type = jsonObject.getInt("type")
                            val src = jsonObject.getString("src")
                            val fav = jsonObject.getInt("fav")

                            // Whether the item's time already has a local row decides between the
                            // two constructions, which differ only in the first and last
                            // arguments: the time as a string and true when it exists, the array
                            // index and false when it does not. For example, the third element
                            // with no local match gets "2".
                            val item: OnlineR
                            if (type == UserDatabase.TYPE_CAMERA) {
                                val exists = database!!.getDuplicatesByTime(time)!!.count > 0
                                item = if (!exists) {
                                    OnlineR(i.toString(), title, message, fav, time, true, 1, type, src, 0, false)
                                } else {
                                    OnlineR(time.toString(), title, message, fav, time, true, 1, type, src, 0, true)
                                }
                                onlineArray!!.add(item)
                            } else {
                                val exists = database!!.getDuplicatesByTime(time)!!.count > 0
                                item = if (!exists) {
                                    OnlineR(i.toString(), title, message, fav, time, true, 1, type, src, 0, false)
                                } else {
                                    OnlineR(time.toString(), title, message, fav, time, true, 1, type, src, 0, true)
                                }
                                onlineArray!!.add(item)
                            }
                            adapter!!.notifyDataSetChanged()
                        }

                    } else {
                        Toast.makeText(this@OnlineRetrieveActivity, "No Backup found", Toast.LENGTH_SHORT).show()
                    }

                } catch (e: Exception) {
                    // Parse and database failures are only logged. The progress panel was already
                    // hidden at the start of onResponse, so the screen stays usable.
                    e.printStackTrace()
                }
            }
        },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError?) {
                        hide()

                        val snackbar = Snackbar.make(findViewById<View>(R.id.parent)!!, "Check internet connection", Snackbar.LENGTH_LONG)
                        snackbar.setAction("Retry", object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                getSaved(Shared(applicationContext).userId)
                            }
                        })

                        snackbar.show()

                    }
                }) {
            override fun getParams(): Map<String, String?> {
                val params: MutableMap<String, String?> = HashMap()
                // A null userId goes into the map unchanged.
                params["user_id"] = userId

                return params
            }
        }

        requestQueue.add(request)
        // Volley.newRequestQueue already starts the queue, so this call restarts its dispatchers.
        requestQueue.start()
    }

    private fun hide() {
        progress!!.visibility = View.GONE
        parent!!.visibility = View.VISIBLE
    }

    /**
     * Opens the ZXing scanner for QR codes only, on camera 0. The result arrives in
     * onActivityResult, where the scanned text becomes the user id to load.
     */
    private fun retrieve() {
        val scanIntegrator = IntentIntegrator(this@OnlineRetrieveActivity)
        scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
        scanIntegrator.setCameraId(0)
        scanIntegrator.initiateScan()
    }

    /**
     * Writes each item still in state 1 to the local database and marks it state 2 on success, so
     * a later save skips it. Items flagged saved are updated by time; the others are added. Text
     * items go through addText or updateTextByTime. Any other type is stored as an image whose
     * local path is the DONOTDELETE folder plus the last segment of src, and its file is then
     * downloaded. Without storage permission nothing is written; from API 23 a dialog leads to the
     * permission request, and a grant calls save again.
     */
    @SuppressLint("SetTextI18n")
    private fun save() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                showMessage(DialogInterface.OnClickListener { dialog, which -> requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 10) })
            }
        } else {
            progressText!!.text = "Saving data..."
            show()
            for (i in onlineArray!!.indices) {
                val online = onlineArray!![i] as OnlineR

                val title = online.title
                val content = online.content
                val fav = online.fav
                val time = online.time
                val type = online.type
                val src = online.src

                // Keeps only the text after the last slash: src "u1/img/a.png" gives DONOTDELETE +
                // "a.png". A src with no slash gives lastIndexOf -1, so the whole src is kept.
                val file = Res.Storage.DONOTDELETE + src.substring(src.lastIndexOf("/") + 1);


                if (online.state == 1) {

                    if (online.saved) {
                        if (type != UserDatabase.TYPE_TEXT) {
                            // The download starts only when the row update succeeds, and it writes
                            // to the same path that the row now stores.
                            val updated = database!!.updateImageByTime(online.time, content, Res.Storage.DONOTDELETE + online.src.substring(online.src.lastIndexOf("/") + 1))
                            if (updated) {
                                if (updated) {
                                    online.state = 2
                                }
                                // The download URL joins the server's backup folder with the full
                                // src, while the local name keeps only its last segment.
                                val urlSrc: String = Res.MAIN + "backup/" + online.src
                                val filename: String = Res.Storage.DONOTDELETE + online.src.substring(online.src.lastIndexOf("/") + 1)
                                downloadFile(urlSrc, filename)
                            }
                        } else {
                            if (database!!.updateTextByTime(online.time, title, content)) {
                                online.state = 2
                            }
                        }
                    } else {
                        if (type != UserDatabase.TYPE_TEXT) {
                            // The row stores the path in file before the download below writes the
                            // image there.
                            val added = database!!.addImage(file, time, content, 1, fav)
                            if (added) {
                                if (added) {
                                    online.state = 2
                                }
                                val urlSrc: String = Res.MAIN + "backup/" + online.src
                                val filename: String = Res.Storage.DONOTDELETE + online.src.substring(online.src.lastIndexOf("/") + 1)
                                downloadFile(urlSrc, filename)
                            }
                        } else {
                            if (database!!.addText(title, content, time, fav, 1)) {
                                online.state = 2
                            }
                        }
                    }
                }
            }
            // hide runs as soon as the loop ends. Downloads started above go on in their own
            // threads, so images may still be arriving after the list is shown.
            hide()
            adapter!!.notifyDataSetChanged()
        }
    }


    private fun show() {
        progress!!.visibility = View.VISIBLE
        parent!!.visibility = View.GONE
    }

    /**
     * Explains the storage request. Ok runs the given listener; Cancel only closes the dialog.
     */
    private fun showMessage(listener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
                .setMessage("You need to allow access to your storage")
                .setPositiveButton("Ok", listener)
                .setNegativeButton("Cancel", null)
                .create()
                .show()
    }

    /**
     * Fetches the image at urlSrc on a new thread, decodes it, and writes it as a PNG to filename,
     * creating parent folders first. The method returns before the thread runs, so a failure
     * reaches the user only as a toast posted back to the UI thread.
     */
    private fun downloadFile(urlSrc: String, filename: String): Boolean {
        object : Thread() {
            override fun run() {
                super.run()
                val url = URL(urlSrc)
                try {
                    // decodeStream returns null for data it cannot decode. That case becomes an
                    // IOException, so it gets the same toast as a network failure.
                    val bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream())
                            ?: throw IOException("$urlSrc is not an image")

                    val f = File(filename)
                    f.parentFile?.mkdirs()

                    val fo = FileOutputStream(f)
                    // PNG is lossless and ignores the quality value. The file keeps whatever
                    // extension src had.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fo)
                    fo.flush()
                    fo.close()

                } catch (e: IOException) {
                    e.printStackTrace()
                    runOnUiThread { Toast.makeText(this@OnlineRetrieveActivity, "An image could not be downloaded", Toast.LENGTH_LONG).show() }
                }
            }
        }.start()

        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns null for results that did not come from the scanner. A
        // cancelled scan still gives a result whose contents are null, and that null goes to
        // getSaved as the user id.
        val scanning = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (scanning != null) {
            val scannedUserId = scanning.contents
            getSaved(scannedUserId)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Binds the views, styles the toolbar and status bar, sends the user to login when no id is
     * stored, sets up the two-column grid over onlineArray, and then loads the stored user's
     * backup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_retrieve)


        database = UserDatabase(this)

        progress = findViewById<View>(R.id.progress)
        parent = findViewById<LinearLayout>(R.id.content)
        progressText = this.progress!!.findViewById<TextView>(R.id.note)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val shared = Shared(this)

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
        actionBar.title = "Retrieve Online Backup"


        toolbar.setNavigationOnClickListener(View.OnClickListener { finish() })

        // finish does not end onCreate, so the code below still runs and getSaved is called with a
        // null id before the activity closes.
        if (shared.userId == null) {
            startActivity(Intent(applicationContext, LoginActivity::class.java))
            finish()
        }

        onlineArray = OnlineRArray()
        adapter = OnlineRetrieveAdapter(this, onlineArray!!)

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        recyclerView.setHasFixedSize(true)
        recyclerView.isNestedScrollingEnabled = true
        recyclerView.adapter = adapter

        getSaved(Shared(this).userId)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.online_retrieve_menu, menu)
        return true
    }

    /**
     * Every item is reported as handled. The toolbar's up arrow is handled by the navigation
     * listener set in onCreate.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.retrieve -> retrieve()
            R.id.save -> save()
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Code 10 matches the request made from save and from the dialog's Ok. A grant runs save
        // again from the start, now past the permission check.
        if (requestCode == 10) {
            //Check permission granted
            if (grantResults.isNotEmpty() && grantResults.get(0) == PackageManager.PERMISSION_GRANTED) {
                save()
            } else {
                showMessage(DialogInterface.OnClickListener { dialog, which ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 10)
                    }
                })
                // Asked again at once only while the system would still show its dialog; after "don't
                // ask again" only the message's Ok asks, so a refusal does not loop.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 10)
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
