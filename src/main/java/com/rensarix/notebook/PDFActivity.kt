/*
 * Exports the text passed in as the "content" extra to a PDF file in the app's storage folder and
 * opens it in an external viewer. The text is shown in an editable field. Choosing the generate
 * menu item calls createPDF, which checks the storage write permission, writes the field's current
 * text as one paragraph, then hands the file to showPDF. When the permission is missing, an
 * explanation dialog's Ok button requests it with code 10, and onRequestPermissionsResult retries
 * createPDF on a grant. pdfFile is the state shared between writing and viewing, so showPDF runs
 * only after a successful write.
 */
package com.rensarix.notebook

import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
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

class PDFActivity : AppCompatActivity() {

  private var input: MyEditText? = null
  private var text: String? = null
  /**
   * Set by createPDF to the file it is about to write and read by showPDF; null until the first
   * export.
   */
  private var pdfFile: File? = null

  @SuppressLint("SimpleDateFormat")
  private fun createPDF() {

    // The permission is checked on every export, so revoking it later sends the user back through
    // the dialog.
    if (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    ) {
      val folder_main = Res.Storage.PDF
      val f = File(folder_main)
      // The folder is created on first export, and the result of mkdirs() is logged.
      if (!f.exists()) {
        Log.i("Hlaak", "" + f.mkdirs())
      }
      val date = Date()
      val utcTime = date.time
      // The name is built from the current time down to the second, so exports in different
      // seconds get distinct files; two in the same second share a name, and the later write
      // replaces the earlier file.
      val dateFormat = SimpleDateFormat("ddMMMyy_ddmmyyHHmmss")
      val modified_date = dateFormat.format(utcTime)
      pdfFile =
          File(f.absolutePath, "note_$modified_date.pdf")

      try {
        // The document is closed inside the use block, so it finishes writing while the stream is
        // still open, and use closes the stream even when iText throws.
        FileOutputStream(pdfFile!!).use { fOut ->
          val myDocument = Document()
          PdfWriter.getInstance(myDocument, fOut)
          myDocument.open()
          // Reads the field at export time, so edits made on this screen are included, not only
          // the original extra.
          myDocument.add(Paragraph(input!!.text.toString()))
          myDocument.close()
        }
      } catch (e: Exception) {
        // A folder that cannot be made or a failed write is shown, and no viewer is opened.
        e.printStackTrace()
        Toast.makeText(this, "Could not save the PDF", Toast.LENGTH_SHORT).show()
        return
      }
      // Reached only after the write succeeded, because the catch returns first otherwise.
      showPDF()
    } else {
      // Below Android M, storage permission is granted at install, so no dialog or request is made
      // there.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // The request runs only when the user taps Ok; Cancel closes the dialog with nothing
        // exported.
        showMessage(
            DialogInterface.OnClickListener { _, _ ->
              requestPermissions(
                  arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 10
              )
            }
        )
      }
    }
  }

  /**
   * Shared by createPDF and the denial path; the caller's listener decides what Ok does.
   */
  private fun showMessage(listener: DialogInterface.OnClickListener) {
    AlertDialog.Builder(this)
        .setMessage("You need to allow access to your storage")
        .setPositiveButton("Ok", listener)
        .setNegativeButton("Cancel", null)
        .create()
        .show()
  }

  private fun showPDF() {
    val testIntent = Intent(Intent.ACTION_VIEW)
    testIntent.type = "application/pdf"
    // The probe intent has a type but no data, so it only asks whether any installed app can view
    // PDFs before a content URI is built for the real file.
    val list: List<ResolveInfo> =
        packageManager.queryIntentActivities(
            testIntent,
            PackageManager.MATCH_DEFAULT_ONLY
        )
    if (list.isNotEmpty()) {
      val intent = Intent()
      intent.action = Intent.ACTION_VIEW
      // Another app reads the file through the app's FileProvider, with a read grant.
      intent.setDataAndType(
          FileProvider.getUriForFile(this, "com.rensarix.notebook.provider", pdfFile!!), "application/pdf"
      )
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      startActivity(intent)
    } else {
      Toast.makeText(this, "You need to download a PDF viewer", Toast.LENGTH_SHORT)
          .show()
    }
  }

  override fun onBackPressed() {
    super.onBackPressed()
    finish()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_pdf)
    input = findViewById(R.id.content)

    // A missing extra leaves the field empty.
    input!!.setText(intent.getStringExtra("content"))

    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    setSupportActionBar(toolbar)
    val actionBar = supportActionBar!!
    actionBar.title = "PDF Generator"
    actionBar.setHomeButtonEnabled(true)
    actionBar.setDisplayHomeAsUpEnabled(true)
    // The up arrow finishes directly instead of going through onBackPressed.
    toolbar.setNavigationOnClickListener { finish() }
    text = input?.text.toString()
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.pdf_toolbar, menu)
    return super.onCreateOptionsMenu(menu)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // Other items fall through to the superclass.
    if (item.itemId == R.id.generate) {
      createPDF()
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    when (requestCode) {
      // An interrupted request has no results and counts as denied.
      10 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // A grant retries the export from the start, which checks the permission again and then
        // writes and opens the file.
        try {
          createPDF()
        } catch (e: DocumentException) {
          e.printStackTrace()
        } catch (e: FileNotFoundException) {
          e.printStackTrace()
        }
      } else {
        // This listener issues a fresh request with the same code 10, so its result comes back to
        // this method again.
        val listener = DialogInterface.OnClickListener { _, _ ->
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                10
            )
          }
        }

        // On denial, the explanation dialog is shown. A new request is issued at once only while the
        // system still shows its prompt; after "don't ask again" it would be refused and loop.
        showMessage(listener)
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
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }
}
