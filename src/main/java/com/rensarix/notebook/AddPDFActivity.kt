/*
 * Turns the text typed into the field into a one-paragraph PDF in a storage folder and opens it in
 * a viewer app. The generate menu item calls createPDF, which first checks the write storage
 * permission. Without that permission on API 23 and above, it shows a dialog whose Ok button
 * requests it with code 10, and onRequestPermissionsResult calls createPDF again once it is
 * granted. After a successful write, showPDF checks that some app can view PDFs and hands it the
 * file through a FileProvider URI. pdfFile is set in createPDF and read in showPDF, so a file must
 * be chosen before showPDF runs.
 */
package com.rensarix.notebook

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.rensarix.notebook.links.Res
import com.rensarix.notebook.view.MyEditText
import com.itextpdf.text.Document
import com.itextpdf.text.DocumentException
import com.itextpdf.text.Paragraph
import com.itextpdf.text.pdf.PdfWriter
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

class AddPDFActivity : AppCompatActivity() {
    /**
     * Source of the PDF text; its whole content becomes a single paragraph.
     */
    lateinit var input: MyEditText
    /**
     * Set on each createPDF call before the write; showPDF opens whichever file was set last.
     */
    private lateinit var pdfFile: File
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf)
        input = findViewById(R.id.content)
        val toolbar: androidx.appcompat.widget.Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionbar = supportActionBar!!
        actionbar.title = "PDF Generator"
        actionbar.setHomeButtonEnabled(true)
        actionbar.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.pdf_toolbar, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun createPDF() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Below API 23 there is no runtime request to make, so the method only returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                showMessage(object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, which: Int) {
                        requestPermissions(
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            10
                        )
                    }
                })
            }
            return
        }
        // The folder comes from Res.Storage.PDF and is created with its parents if it is missing.
        // The mkdirs result is only logged, so a failure shows up later when the output stream is
        // opened and the catch below reports it.
        val pathToPDF = Res.Storage.PDF
        val file = File(pathToPDF)
        if (!file.exists()) {
            val success = file.mkdirs()
            Log.i("Hlaak", success.toString())
        }
        // Example output: "05Mar24_0503242230 45" without the space. In this pattern "mm" is
        // minutes and "HH" is the 24-hour clock, so only two files made in the same second get the
        // same name.
        val time = SimpleDateFormat("ddMMMyy_ddmmyyHHmmss").format(Date().time)
        val filename = "note_" + time + ".pdf"
        pdfFile = File(file.absolutePath, filename)

        // The viewer is opened only when the file was written; a failure is shown instead.
        try {
            // use closes the stream even if iText throws partway. document.close finishes the PDF
            // before that happens.
            FileOutputStream(pdfFile).use { output ->
                val document = Document()
                PdfWriter.getInstance(document, output)
                document.open()
                val content = input.text.toString()
                document.add(Paragraph(content))
                document.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Could not save the PDF", Toast.LENGTH_SHORT).show()
            return
        }
        showPDF()

    }

    /**
     * The caller's listener decides what Ok does. Cancel has no listener, so it only dismisses the
     * dialog.
     */
    private fun showMessage(listener: DialogInterface.OnClickListener) {
        val dialog = AlertDialog
            .Builder(this)
            .setMessage("You need to allow access to your storage")
            .setPositiveButton("Ok", listener)
            .setNegativeButton("Cancel", null)
            .create()
        dialog.show()

    }

    /**
     * Only the generate item is handled here; the result still comes from the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.generate -> {
                createPDF()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == 10) {
            // Request code 10 ties this result to the requestPermissions calls above.
            // One permission is requested; an interrupted request has no results and counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    createPDF()
                } catch (e: DocumentException) {
                    e.printStackTrace()
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }

            } else {
                // When the permission is denied, the message dialog is shown. The request is made
                // again right away only while the system still shows its prompt; after "don't ask
                // again" it would be refused at once and loop.
                showMessage(object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, which: Int) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                10
                            )
                        }
                    }
                })
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                ) {
                    requestPermissions(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        10
                    )
                }
            }
        }
        // Passed on to the superclass for every request code, including 10.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)


    }

    /**
     * Before starting the viewer, looks for activities that accept ACTION_VIEW of application/pdf
     * with MATCH_DEFAULT_ONLY, meaning activities that can receive an implicit intent. With none,
     * a toast is shown instead of calling startActivity, which would throw when no activity
     * matches.
     */
    private fun showPDF() {
        val manager = packageManager
        val buildIntent = Intent(Intent.ACTION_VIEW)
        buildIntent.type = "application/pdf"
        val list =
            manager.queryIntentActivities(buildIntent, PackageManager.MATCH_DEFAULT_ONLY)
        val isIntentSafe = list.size > 0
        if (isIntentSafe) {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            // Another app reads the file through the app's FileProvider, with a read grant.
            intent.setDataAndType(FileProvider.getUriForFile(this, "com.rensarix.notebook.provider", pdfFile), "application/pdf")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(intent)
        } else {
            Toast.makeText(
                this,
                "You need to download a PDF viewer",
                Toast.LENGTH_SHORT
            ).show()
        }

    }

}
