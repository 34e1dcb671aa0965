/*
 * Runs the notebook's home screen: a two-column grid of four sections, floating buttons that open
 * the note editors, and a navigation drawer whose header shows the account. Account state is read
 * through Shared each time it is needed. onCreate binds the header views. onResume then refreshes
 * the header with updateButton and calls update, which rebinds the grid and, given storage
 * permission and a user id, posts a profile sync. A successful sync stores the notebook name, may
 * start a background download of the profile picture to imageFile, and redraws the header, which
 * Glide fills from a path built the same way.
 */
package com.rensarix.notebook

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.clans.fab.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.rensarix.notebook.adapter.HomeNotesAdapter
import com.rensarix.notebook.arrays.HomeArray
import com.rensarix.notebook.database.UserDatabase
import com.rensarix.notebook.links.Res
import com.rensarix.notebook.note.Home
import com.rensarix.notebook.shared.Shared
import com.rensarix.notebook.utils.AppRater

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

import org.json.JSONArray

class HomeMainActivity : AppCompatActivity() {
    /**
     * This is the value checkSelfPermission must return in updateDetails for the profile sync to
     * go ahead.
     */
    var accepted = PackageManager.PERMISSION_GRANTED
    private var drawer: DrawerLayout? = null
    private var navigationView: NavigationView? = null
    private var toolbar: Toolbar? = null
    /**
     * Built once in onCreate over the four fixed home items, then reattached to the grid on every
     * update call.
     */
    private var adapter: HomeNotesAdapter? = null
    private var logout: Button? = null
    private var icon: CircleImageView? = null
    private var username: TextView? = null
    /**
     * Local copy of the profile picture, written by downloadFile and removed on sign-out. Its path
     * is fixed from the user id read in onCreate, so an id stored later does not change it while
     * this activity lives.
     */
    private var imageFile: File? = null
    /**
     * The download and PNG write run on a background thread, so this returns false before the file
     * exists; the thread shows the picture (updateButton) once it is written.
     */
    private fun downloadFile(urlString: String, fileName: String?): Boolean {
        object : Thread() {
            override fun run() {
                super.run()
                val url = URL(urlString)
                try {
                    // decodeStream yields null for data it cannot decode; then nothing is written
                    // and the header keeps what it shows.
                    val bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream()) ?: return
                    // Creating the missing parent folders first lets FileOutputStream open the
                    // file on the first download.
                    val file = File(fileName!!)
                    file.parentFile?.mkdirs()
                    val ostream = FileOutputStream(file)
                    // PNG is lossless, so the quality argument 100 has no effect on the bytes
                    // written.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream)
                    ostream.flush()
                    ostream.close()
                    // View changes must happen on the main thread, so the header refresh is posted
                    // back there rather than run on this worker thread.
                    runOnUiThread { updateButton() }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }.start()
        return false
    }

    private fun setDrawer() {
        drawer = findViewById(R.id.drawer)
    }

    private fun setNavigationView() {
        navigationView = findViewById(R.id.nav)
    }

    private fun setToolbar() {
        toolbar = findViewById(R.id.toolbar)
    }

    /**
     * Assigns drawer, navigationView and toolbar. onCreate must call this before
     * setSupportActionBar and the drawer toggle, because both read toolbar and drawer.
     */
    private fun setter() {
        setDrawer()
        setNavigationView()
        setToolbar()
    }

    private fun update() {
        // Rebinds the grid each time it runs, with a fixed size, the home adapter and a two-column
        // GridLayoutManager, so the four items show as two rows of two. It then starts the profile
        // sync.
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        updateDetails()
    }

    @SuppressLint("SetTextI18n")
    private fun updateButton() {
        // With no stored user id the header switches to its signed-out look: the button reads Sign
        // in and the name line is hidden and emptied.
        if (Shared(applicationContext).userId == null) {
            logout!!.text = "Sign in"
            username!!.visibility = View.GONE
            username!!.text = ""
            try {
                // The id is null in this branch, so the last user's file is taken from imageFile,
                // built from the id when this screen was created.
                imageFile!!.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            if (logout != null) {
                logout!!.text = "Logout"
            }
            username!!.visibility = View.VISIBLE
            // A stored notebook name wins unless it is null or the value nav. For example, a
            // stored name of nav falls back to userUsername.
            username!!.text = if (Shared(applicationContext).notebookName != null && Shared(applicationContext).notebookName != "nav") {
                Shared(applicationContext).notebookName
            } else {
                Shared(applicationContext).userUsername
            }
        }
        // Both Glide caches are skipped, so a picture just rewritten at the same path is read
        // fresh. The progress drawable shows until the load completes.
        Glide.with(applicationContext)
                .asBitmap()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.progress_image)
                .load(Res.Storage.PROFILE_PICTURE + "/" + Shared(applicationContext).userId + ".png")
                .into(icon!!)
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate has bound the header views, so updateButton can dereference them.
        // update then rebinds the grid and syncs again on every return to this screen.
        updateButton()
        update()
    }

    private fun updateDetails() {
        // The profile refresh runs only when read-storage access is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == accepted) {
            if (Shared(applicationContext).userId != null) {
                // Expects a JSON array whose first object holds result and, on success, name and
                // icon. Any parse error or missing key lands in the catch and leaves the header
                // unchanged.
                val profileListener: Response.Listener<String> = object : Response.Listener<String> {
                    override fun onResponse(response: String?) {
                        try {
                            if (JSONArray(response).getJSONObject(0).getString("result") == "success") {
                                val username = JSONArray(response).getJSONObject(0).getString("name")
                                val icon = JSONArray(response).getJSONObject(0).getString("icon")
                                // The name is stored before updateButton runs, so the header reads
                                // it right away.
                                Shared(applicationContext).notebookName = username
                                // An icon value of nav skips the download, and the header keeps
                                // whatever picture is already at the local path.
                                if (icon != "nav") {
                                    downloadFile(Res.ONLINE_PROFILE_PIC_PATH + Shared(applicationContext).userId + ".png", imageFile!!.absolutePath)
                                }
                                // Runs at once, before the background download finishes;
                                // downloadFile calls updateButton again once the file is written.
                                updateButton()
                            } else {
                                Toast.makeText(applicationContext, "The process is aborted", Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                // Network and server errors are ignored, so a failed sync leaves the header as it
                // was and shows no message.
                val profileErrorListener = Response.ErrorListener {}
                val request: StringRequest = object : StringRequest(Request.Method.POST, Res.SYNC_DETAILS, profileListener, profileErrorListener) {
                    // Sent as form fields of the POST body: the current user id and action=data.
                    override fun getParams(): MutableMap<String, String> {
                        val map: MutableMap<String, String> = HashMap()
                        map["user_id"] = Shared(applicationContext).userId!!
                        map["action"] = "data"
                        return map
                    }
                }
                // A new queue is created on each sync, and a sync runs on every onResume as well
                // as from onCreate.
                val requestQueue = Volley.newRequestQueue(applicationContext)
                requestQueue.add(request)
                requestQueue.start()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_main)
        // The id is read once here. For example, user id 42 gives the path PROFILE_PICTURE/42.png.
        imageFile = File(Res.Storage.PROFILE_PICTURE + "/" + Shared(applicationContext).userId + ".png")
        // One-time table upgrade. The flag becomes 1 only after updateTables returns, so a thrown
        // exception leaves it at 0 and the upgrade is tried again on the next launch.
        if (Shared(this).update == 0) {
            try {
                UserDatabase(this).updateTables()
                Shared(this).update = 1
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        AppRater.askRate(this)
        // The four home sections in display order. With two columns, Saved Notes and Favorites
        // form the first row.
        val items = HomeArray()
        items.add(Home("Saved Notes", R.drawable.notes))
        items.add(Home("Favorites", R.drawable.star))
        items.add(Home("Backup", R.drawable.backup))
        items.add(Home("Saved PDFs", R.drawable.pdf))
        adapter = HomeNotesAdapter(this, items)
        adapter!!.notifyDataSetChanged()
        // This runs before the header views below are bound. Volley delivers any sync response on
        // the main thread, which is busy until onCreate returns, so by then the views are set.
        update()
        navigationView = findViewById(R.id.nav)
        val header = navigationView!!.getHeaderView(0)
        logout = header.findViewById(R.id.logout)
        username = header.findViewById(R.id.textView)
        icon = header.findViewById(R.id.icon)
        update()
        icon!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(applicationContext, ProfileActivity::class.java))
            }
        })
        logout = header.findViewById(R.id.logout)
        username = header.findViewById(R.id.textView)
        logout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The button doubles as sign-in: with no user id it opens LoginActivity. Otherwise
                // it clears the id, notebook name and username, and the following updateButton
                // then deletes the cached picture and shows Sign in.
                if (Shared(applicationContext).userId == null) {
                    startActivity(Intent(applicationContext, LoginActivity::class.java))
                } else {
                    Shared(applicationContext).userId = null
                    Shared(applicationContext).notebookName = null
                    Shared(applicationContext).setUsername(null)
                }
                updateButton()
            }
        })
        setter()
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setHomeButtonEnabled(true)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            val toggle = ActionBarDrawerToggle(this,
                    drawer, toolbar, R.string.app_name, R.string.app_name)
            drawer!!.addDrawerListener(toggle)
            toggle.syncState()
            // Tapping the toolbar's navigation icon only opens the drawer; a drawer that is
            // already open is left as it is.
            toolbar!!.setNavigationOnClickListener {
                if (!drawer!!.isDrawerOpen(GravityCompat.START)) {
                    drawer!!.openDrawer(GravityCompat.START)
                }
            }
        }
        // Each floating button opens one note editor: text, voice recorder, camera or PDF.
        val addText = findViewById<FloatingActionButton>(R.id.add_text)
        val addVoice = findViewById<FloatingActionButton>(R.id.add_voice)
        val addImage = findViewById<FloatingActionButton>(R.id.add_image)
        val addPdf = findViewById<FloatingActionButton>(R.id.add_pdf)
        addText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(applicationContext, AddNoteActivity::class.java))
            }
        })
        addVoice.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(applicationContext, VoiceRecorderActivity::class.java))
            }
        })
        addImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(applicationContext, CameraActivity::class.java))
            }
        })
        addPdf.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(applicationContext, AddPDFActivity::class.java))
            }
        })
        // Every item, handled or not, closes the drawer and reports the selection as handled by
        // returning true.
        navigationView!!.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    R.id.review -> {
                        var uri: Uri? = null
                        // On versions below KitKat uri stays null, so the ACTION_VIEW intent
                        // carries no data.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            uri = Uri.parse("market://details?id=" + packageName)
                        }
                        var goToMarket = Intent(Intent.ACTION_VIEW, uri)
                        // From Lollipop on, the store opens as its own document task and is not
                        // kept in history, so Back returns here rather than to the store page.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                        }
                        // When no app handles the market URI, startActivity throws and the web
                        // listing for the same package opens instead.
                        try {
                            startActivity(goToMarket)
                        } catch (e: Exception) {
                            startActivity(Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)))
                        }
                    }
                    R.id.premium -> {
                        var uri: Uri? = null
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // The premium listing is the package name with "pro" appended, for
                            // example "com.rensarix.notebookpro".
                            uri = Uri.parse("market://details?id=" + packageName + "pro")
                        }
                        var goToMarket = Intent(Intent.ACTION_VIEW, uri)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                        }
                        try {
                            startActivity(goToMarket)
                        } catch (e: Exception) {
                            // Same web fallback as the review item, using the pro package name.
                            startActivity(Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName + "pro")))
                        }
                    }
                    R.id.suggestions -> {
                        val intents = Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://notebook-server.example/my-notebook-suggestions/"))
                        startActivity(intents)
                    }
                    R.id.setting -> {
                        startActivity(Intent(applicationContext, SettingsActivity::class.java))
                    }
                    R.id.retrieve -> {
                        startActivity(Intent(applicationContext, OnlineRetrieveActivity::class.java))
                    }
                    R.id.privacy_policy -> {
                        val privacyPolicy = Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://notebook-server.example/my-notebook-free/"))
                        startActivity(privacyPolicy)
                    }
                    R.id.share -> {
                        // Plain-text share through a chooser, carrying a store link built from
                        // this app's package name.
                        val sendIntent = Intent()
                        sendIntent.action = Intent.ACTION_SEND
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "My Notebook is the best app for keeping your notes \n\n" +
                                "http://play.google.com/store/apps/details?id=" + packageName +
                                "\nTry it!!")
                        sendIntent.type = "text/plain"
                        startActivity(Intent.createChooser(sendIntent, "Share My NoteBook"))
                    }
                }
                drawer!!.closeDrawer(GravityCompat.START)
                return true
            }
        })
    }
}
