/*
 * Shows the PDF files found in the Res.Storage.PDF directory as a list once storage permission is
 * in place. onCreate wires a PDFAdapter to pdfArray, then either reads the directory directly or
 * starts runtime permission requests. onRequestPermissionsResult continues that chain by asking
 * for read access with code 1 and calling read once it is granted. read turns each matching file
 * into a PDF item holding its path, name and formatted modification time and date, so the adapter
 * shows what read last put into pdfArray.
 */
package com.rensarix.notebook

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.rensarix.notebook.adapter.PDFAdapter
import com.rensarix.notebook.arrays.PDFArray
import com.rensarix.notebook.links.Res
import com.rensarix.notebook.pdf.PDF
import com.rensarix.notebook.utils.FilterPDFs

import java.io.File
import java.text.SimpleDateFormat

class SavedPDFActivity : AppCompatActivity() {

    lateinit var recyclerView: RecyclerView
    lateinit var adapter: RecyclerView.Adapter<*>
    /**
     * The adapter holds this same list instance, so filling it and notifying the adapter is how
     * rows appear.
     */
    var pdfArray = PDFArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_saved_pdf)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeButtonEnabled(true)
        actionBar.title = "Saved PDFs"

        toolbar.setNavigationOnClickListener { finish() }

        recyclerView = findViewById(R.id.recycler_view)
        adapter = PDFAdapter(this, pdfArray)

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        try {
            val file = File(Res.Storage.PDF)
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Listing starts only if the directory exists or can be created; if mkdirs fails,
                // nothing is shown.
                if (file.exists() || file.mkdirs()) {
                    listFiles()
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun listFiles() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            read()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1)
        }
    }

    private fun read() {
        val file = File(Res.Storage.PDF)
        // listFiles returns null when the path is not a readable directory, and then nothing is
        // shown at all, not even the empty-list notice.
        val files = file.listFiles(FilterPDFs())
        if (files != null) {
            if (files.size == 0) {
                Snackbar.make(findViewById<View>(R.id.parent), "No saved PDFs", Snackbar.LENGTH_LONG).setAction("Close",
                        View.OnClickListener { this.finish() }).show()
            } else {
                // Cleared first so that a second read does not duplicate rows.
                pdfArray.clear()
                for (value in files) {
                    val name = value.name
                    val path = value.absolutePath
                    // Time uses 24-hour hours and minutes, for example 09:30; the date below uses
                    // a two-digit day, a short month name and a two-digit year, and both come from
                    // lastModified.
                    val time = SimpleDateFormat("HH:mm").format(value.lastModified())
                    val date = SimpleDateFormat("dd MMM yy").format(value.lastModified())
                    val item = PDF(path, name, time, date, false)
                    pdfArray.add(item)
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A cancelled request has an empty grantResults array and counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        // Code 0 lists files here only when the directory was missing and has just been created;
        // an existing directory waits for the read request below.
        if (granted && requestCode == 0) {
            val file = File(Res.Storage.PDF)
            if (!file.exists()) {
                if (file.mkdirs()) {
                    listFiles()
                }
            }
        }
        // Read access is asked for only after write access was granted; a denial asks nothing more.
        if (granted && requestCode == 1) {
            read()
        } else if (granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1)
        }
    }
}
