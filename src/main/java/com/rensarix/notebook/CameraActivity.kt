/*
 * Lets the user attach one picture from the gallery to a note, store it as a PNG in a fixed app
 * folder, and save its path with the typed text through UserDatabase. onCreate fixes the target
 * file name and sets up the editor. A tap on the image then checks storage permissions, possibly
 * going through onRequestPermissionsResult, before selectImage opens a picker. onActivityResult
 * decodes the returned content, writes it to imageFile and sets isTaken, and that flag decides
 * whether saving goes ahead and whether back navigation asks before deleting the file.
 * StyleCallback adds a selection menu that wraps text in marker pairs, and the editor's highlight
 * rules match the same markers.
 */
package com.rensarix.notebook

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.SpannableStringBuilder
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.pdf.PdfHelpers
import com.google.android.material.snackbar.Snackbar
import com.rensarix.notebook.database.UserDatabase
import com.rensarix.notebook.links.Res
import com.rensarix.notebook.shared.Shared
import com.rensarix.notebook.view.MyEditText
import com.rensarix.notebook.view.SyntaxHighlightRule
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class CameraActivity : AppCompatActivity() {
    private lateinit var image: ImageView
    /**
     * Folder built from Res.Storage.DONOTDELETE; onCreate only names it, and selectImage is where
     * it gets created if missing.
     */
    private lateinit var newDIR: File
    /**
     * Request code for the picker; onActivityResult acts only on this code, so a result under
     * pickedCamera passes through with nothing done.
     */
    private val pickedChooser = 1
    private val pickedCamera = 2
    /**
     * Set only just before a camera intent is started; being lateinit, reading it before that
     * would throw.
     */
    private lateinit var mUri: Uri
    /**
     * The order is fixed because onRequestPermissionsResult reads grant results by position, so
     * camera must stay first and the two storage entries at indexes 1 and 2.
     */
    private val permissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    /**
     * Holds the granted constant so every permission check and grant result is compared against
     * one value.
     */
    private var accepted: Int = PackageManager.PERMISSION_GRANTED
    /**
     * Path of the last temp file from createImageFile; the next call deletes that file before
     * recording the new one.
     */
    var photoPath: String? = null
    /**
     * PNG destination named once in onCreate; every pick overwrites this same file, and a
     * confirmed back press deletes it.
     */
    var imageFile: File? = null
    var message: MyEditText? = null
    var database: UserDatabase? = null
    var shared: Shared? = null
    var isTaken:Boolean = false

    /**
     * Creates an empty JPEG temp file and records its path in photoPath, replacing the previously
     * recorded file.
     */
    @SuppressLint("SimpleDateFormat")

    private fun createImageFile(): File {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // getExternalFilesDir can return null when external storage is unavailable, and
        // createTempFile then falls back to the default temp directory.
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile adds random characters after the prefix, so two calls within the same
        // second still get distinct names.
        val image: File = File.createTempFile(
            "JPEG_${timeStamp}_", ".jpg", storageDir
        )
        // The old file is removed only after the new one exists, and photoPath is cleared only
        // when that delete succeeds; the new path is written either way.
        if (photoPath != null) {
            if (File(photoPath!!).delete()) {
                photoPath = null
            }
        }
        photoPath = image.absolutePath
        return image
    }

    /**
     * If the folder can neither be found nor created, no dialog appears and the tap has no visible
     * effect.
     */
    private fun selectImage() {
        // A missing folder is created first, and the dialog follows in the same tap.
        if (newDIR.exists() || newDIR.mkdirs()) {
            val options: Array<CharSequence> = arrayOf(
                "Choose from Gallery",
                "Cancel"
            )
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setTitle("Add photo")
            // The handler compares the label text of the chosen row, so the strings in options and
            // in these branches must match exactly.
            builder.setItems(options) { dialog, item ->
                lateinit var intent: Intent
                if (options[item] == "Take Photo") {
                    intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    if (intent.resolveActivity(packageManager) == null) {
                    } else {
                        var photoFile: File? = null
                        try {
                            photoFile = createImageFile()
                        } catch (ex: IOException) {
                            // photoFile stays null and no camera is started
                        }
                        if (photoFile == null) {

                        } else {
                            // getUriForFile throws IllegalArgumentException when the file lies
                            // outside the paths configured for this provider authority.
                            mUri = FileProvider.getUriForFile(
                                applicationContext,
                                "com.rensarix.notebook.provider", photoFile
                            )
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri)
                            startActivityForResult(intent, pickedCamera)
                        }
                    }
                } else if (options[item] == "Choose from Gallery") {
                    intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "image/*"
                    // The chooser wraps the request, so the result comes back under pickedChooser
                    // with the content Uri in data.data.
                    startActivityForResult(Intent.createChooser(intent, "Pick an image to upload"), pickedChooser)
                } else {
                    dialog.dismiss()
                }

            }

            builder.create().show()
        }
    }

    /**
     * getBitmap decodes the whole image at its original size, with no scaling, so a large picture
     * takes memory to match.
     */
    private fun uriToBitmap(selectedFileUri: Uri): Bitmap {

        return MediaStore.Images.Media.getBitmap(this.contentResolver, selectedFileUri)
    }

    /**
     * Acts only on picker results; every other request code falls through after the super call.
     */
    @SuppressLint("Recycle")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // With a non-OK result code, control skips to the toast below with this text. A null
        // Intent returns with no message, and a null Uri changes the text to uri is null.
        var res:String = "Data is null"
        if (requestCode == pickedChooser) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    val selectedFileUri: Uri? = data.data
                    if (selectedFileUri != null) {

                        try {
                            // The picked content is decoded once, before the target file is
                            // touched, so content that cannot be read leaves the screen as it was.
                            val bitmap = uriToBitmap(selectedFileUri)
                            // createNewFile throws if the parent folder is missing; selectImage
                            // creates newDIR before any picker opens, so the folder normally
                            // exists once a result arrives.
                            imageFile!!.createNewFile()
                            if (imageFile != null) {
                                if (imageFile!!.exists()) {
                                    imageFile!!.delete()
                                }
                                // PNG is lossless, so the quality value of 100 has no effect on
                                // the output. use closes the stream even when the write fails.
                                FileOutputStream(imageFile!!).use { fileOutputStream ->
                                    bitmap.compress(
                                        Bitmap.CompressFormat.PNG,
                                        100,
                                        fileOutputStream
                                    )
                                    fileOutputStream.flush()
                                }
                                // isTaken is set only after the PNG has been written and closed.
                                // Save and back navigation rely on this flag to know that a file
                                // exists on disk. The preview then shows what was written.
                                isTaken = true
                                image.setImageBitmap(bitmap)
                            } else {
                                Toast.makeText(this, "ImageFile = null", Toast.LENGTH_SHORT).show();
                            }
                        } catch (e: java.lang.Exception) {
                            Toast.makeText(this, "There was a problem while trying to save image", Toast.LENGTH_SHORT).show()
                            e.printStackTrace()
                        }
                        // Returning here keeps the fallback toast below from showing after either
                        // a successful or a failed save.
                        return

                    }else{
                        res = "uri is null"
                    }
                }else{
                    return
                }
            }

            Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * After a pick the file is on disk but not yet in the database, so leaving asks first; without
     * a pick the activity just closes.
     */
    override fun onBackPressed() {
       if(isTaken){
           val rootLayout: View = findViewById(R.id.parent)
           val snackbar = Snackbar.make(rootLayout, "Quit without saving?", Snackbar.LENGTH_SHORT)

           snackbar.setAction("Continue") {
               try {
                   // finish runs only if the delete succeeds, so a failed delete leaves the user
                   // on this screen and keeps the file.
                   if(imageFile!!.delete()){
                       finish()
                   }
               }catch (e:Exception){
                   e.printStackTrace()
               }
           }
           snackbar.show()


       }else{
           finish()
       }

    }

    @SuppressLint("SimpleDateFormat")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        image = findViewById(R.id.image)
        message = findViewById(R.id.content)
        newDIR = File(Res.Storage.DONOTDELETE)
        database = UserDatabase(this)
        shared = Shared(this)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The pattern yyyyMMdd_HHmmss gives a fifteen-character name. It is fixed when the
        // activity is created, so all picks in one visit write to the same .png.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val filePath = newDIR.absolutePath + "/" + timeStamp + ".png"
        imageFile = File(filePath)

        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        assert(actionBar != null)
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeButtonEnabled(true)
        actionBar.setTitle("Add Image")
        // The toolbar up arrow goes through onBackPressed, so it gets the same unsaved-image
        // prompt as the system back button.
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        // Clearing translucency and letting the window draw the bar background lets the grey
        // colour set below show in the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) run {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) run {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) run {
            window.setStatusBarColor(ContextCompat.getColor(applicationContext, R.color.colorGrey))
        }


        // The stored size is applied through the plain textSize setter, which reads it as scaled
        // pixels.
        message!!.textSize = shared!!.textSize.toFloat()
        message!!.customSelectionActionModeCallback = StyleCallback()
        // The four paired patterns match the same delimiters StyleCallback inserts. The non-greedy
        // group stops at the first closing marker, so two styled runs on one line match
        // separately.
        message!!.setSyntaxBoldRules(
            SyntaxHighlightRule("/\\*(.*?)\\*/"),
            SyntaxHighlightRule("/~(.*?)~/"),
            SyntaxHighlightRule("/_(.*?)_/"),
            SyntaxHighlightRule("/-(.*?)-/"),
            //Lone opening and closing markers
            SyntaxHighlightRule("/\\*"),
            SyntaxHighlightRule("\\*/"),
            SyntaxHighlightRule("/~"),
            SyntaxHighlightRule("~/"),
            SyntaxHighlightRule("/-"),
            SyntaxHighlightRule("-/"),
            SyntaxHighlightRule("_/"),
            SyntaxHighlightRule("/_")

        )
        image.setOnClickListener {
            val readStorage = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            val writeStorage = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // The picker offers only the gallery, so the two storage permissions are enough for it
            // to open. Otherwise all three are requested together under code 200, and
            // onRequestPermissionsResult opens the picker once storage is granted.
            if (writeStorage == accepted && readStorage == accepted) {
                selectImage()
            } else {
                ActivityCompat.requestPermissions(this, permissions, 200)
            }

        }
    }

    /**
     * Inflates the menu that holds the save item handled below.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_text_toolbar, menu)
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.save) {
            val content = message!!.text.toString()
            // Epoch milliseconds taken at the moment of saving, not when the picture was picked.
            val timeStamp = Date().time
            if(isTaken){
                try {
                    val isSaved = database!!.addImage(imageFile!!.absolutePath,timeStamp,content)
                    // If addImage reports false, no message appears and the activity stays open
                    // with the file kept.
                    if (isSaved) {
                        Toast.makeText(this, "Saved Successfully", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }catch (e:Exception){
                    Toast.makeText(this, "There was a problem while trying to save image",Toast.LENGTH_SHORT).show()
                    e.printStackTrace();
                }
            }else{
                val rootLayout: View = findViewById(R.id.parent)
                val snackbar = Snackbar.make(rootLayout, "Please choose image", Snackbar.LENGTH_LONG)

                // Uses the same permission check as a tap on the preview, so both routes reach the
                // picker the same way.
                snackbar.setAction("Choose Image") {
                    val readStorage = ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                    val writeStorage = ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    if (writeStorage == accepted && readStorage == accepted) {
                        selectImage()
                    } else {
                        ActivityCompat.requestPermissions(this, permissions, 200)
                    }
                }

                snackbar.show()
            }


        }
        // Returns true for every item, including ones this method does not act on.
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 200) {
            // grantResults lines up with the permissions array passed to requestPermissions:
            // camera, write storage, then read storage. Only the storage two are needed for the
            // gallery. An empty array means the request was cancelled, so no dialog is opened.
            if (grantResults.size != 0 && grantResults[1] == accepted && grantResults[2] == accepted) {
                selectImage()
            }
        }
    }

    /**
     * Shown when text is selected in message; each style item rewrites the content by wrapping the
     * selection in a marker pair.
     */
    inner class StyleCallback : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val inflater = mode.menuInflater
            inflater.inflate(R.menu.style, menu)
            // Select all is removed from the inflated menu, so only the style items and any
            // remaining system entries show.
            menu.removeItem(android.R.id.selectAll)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // Returning false tells the framework the menu was not changed after creation.
            return false
        }

        override fun onActionItemClicked(
            mode: ActionMode?,
            item: MenuItem
        ): Boolean {
            // If start equals end, the markers are inserted with nothing between them, as an empty
            // pair at the cursor.
            // A selection made backwards has its start after its end, so the two are put in order.
            val start = minOf(message!!.selectionStart, message!!.selectionEnd)
            val end = maxOf(message!!.selectionStart, message!!.selectionEnd)
            val content = message!!.text
            // Edits go into a copy of the current text, which is then written back whole.
            val spans = SpannableStringBuilder(content)
            var symbL: StringBuilder
            var symbR: String
            when (item.itemId) {
                R.id.bold -> {
                    symbL = PdfHelpers.builderOf("/*")
                    symbL.append(spans.subSequence(start, end))
                    symbR = "*/"
                }
                R.id.italic -> {
                    symbL = PdfHelpers.builderOf("/~")
                    symbL.append(spans.subSequence(start, end))
                    symbR = "~/"
                }
                R.id.strike -> {
                    symbL = PdfHelpers.builderOf("/-")
                    symbL.append(spans.subSequence(start, end))
                    symbR = "-/"
                }
                R.id.underline -> {
                    symbL = PdfHelpers.builderOf("/_")
                    symbL.append(spans.subSequence(start, end))
                    symbR = "_/"
                }
                else -> return false
            }
            spans.replace(start, end, symbL.append(symbR).toString())
            // Assigning the builder replaces the whole content of the editor, not just the
            // selected range.
            message!!.text = spans
            return true
        }

        /**
         * Nothing to release, as the callback keeps no state of its own between action modes.
         */
        override fun onDestroyActionMode(mode: ActionMode?) {}
    }
}
