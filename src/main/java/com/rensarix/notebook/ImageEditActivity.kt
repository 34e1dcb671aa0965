/*
 * Lets the user edit a note made of a picture and its text. onCreate loads the picture path and
 * text from the launching intent. Tapping the picture checks the storage permissions and then
 * opens a gallery picker, and onActivityResult writes the chosen picture over the note's existing
 * image file. The save action then stores the text and that unchanged file path through
 * UserDatabase.updateImage and closes the screen. StyleCallback adds formatting buttons to the
 * text selection menu that wrap the selected text in the marker pairs whose patterns onCreate
 * registers on the editor.
 */
package com.rensarix.notebook

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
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

class ImageEditActivity : AppCompatActivity() {
    @SuppressLint("SimpleDateFormat")
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val fileName = "JPEG_" + timeStamp + '_'
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
                fileName, /* prefix */
                ".jpg", /* suffix */
                storageDir      /* directory */
        )

        if (photoPath != null) {
            val previousCapture = File(photoPath!!)
            if (previousCapture.delete()) {
                photoPath = null
            }
        }
        photoPath = image.absolutePath

        return image
    }

    /**
     * Assigned only in onCreate from the "src" extra; the picker result overwrites this file's
     * content in place, and the save action stores its absolute path.
     */
    var imageFile: File? = null
    /**
     * Path of the file made by createImageFile; when a gallery result arrives, any file still at
     * this path is deleted.
     */
    var photoPath: String? = null
    /**
     * The order matters: the checks read index 2 for read storage and index 1 for write storage,
     * and the whole array is requested, so grantResults follows the same order.
     */
    private val permissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    )

    private val accepted = PackageManager.PERMISSION_GRANTED

    /**
     * Directory from Res.Storage.DONOTDELETE, set in onCreate; selectImage dereferences it with
     * !!, so it must run after onCreate.
     */
    private var newDIR: File? = null


    private fun selectImage() {
        // A missing directory is created first, and the dialog follows in the same tap.
        if (newDIR!!.exists() || newDIR!!.mkdirs()) {
            // The click handler below matches options by their label, so a label changed here must
            // be changed there too.
            val options = arrayOf<CharSequence>("Choose from Gallery", "Cancel")
            val builder = AlertDialog.Builder(this@ImageEditActivity)
            builder.setTitle("Add photo")
            // item is the tapped row's index into options; its label picks the branch, and Cancel
            // or any unmatched label just closes the dialog.
            builder.setItems(options) { dialog, item ->
                when {
                    options[item] == "Take Photo" -> {
                        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        if (intent.resolveActivity(packageManager) != null) {
                            var photoFile: File? = null
                            try {
                                photoFile = createImageFile()
                            } catch (ex: IOException) {
                                // Error occurred while creating the File
                            }
                            if (photoFile == null) {
                                return@setItems
                            }
                            mUri = FileProvider.getUriForFile(applicationContext,
                                    "com.rensarix.notebook.provider", photoFile)
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri)
                            startActivityForResult(intent, cameraReq)
                        }
                    }

                    options[item] == "Choose from Gallery" -> {
                        val pickIntent = Intent(Intent.ACTION_GET_CONTENT)
                        pickIntent.type = "image/*"
                        startActivityForResult(Intent.createChooser(pickIntent, "Pick an image to upload"), pickReq)
                    }

                    else -> dialog.dismiss()
                }
            }
            builder.create().show()
        }
    }

    /**
     * Decodes the full image behind the content Uri through the content resolver; it throws when
     * the content cannot be opened or read, and the caller catches that.
     */
    private fun uriToBitmap(uri: Uri): Bitmap {
        return MediaStore.Images.Media.getBitmap(this.contentResolver, uri)
    }

    /**
     * Request codes that tell the activity results apart; onActivityResult acts only on pickReq.
     */
    private val pickReq = 1
    private val cameraReq = 2

    /**
     * Preview of the note's picture, bound in onCreate.
     */
    private var image: ImageView? = null
    private var mUri: Uri? = null

    @SuppressLint("Recycle")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

        // Only a gallery result is handled; an OK result whose Intent carries no Uri ends in the
        // "uri is null" toast.
        if (requestCode == pickReq) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    return
                } else {
                    // Any file left at photoPath is removed before the picked image is used;
                    // photoPath keeps its value.
                    if (photoPath != null) {
                        if (File(photoPath!!).exists()) {
                            try {
                                File(photoPath!!).delete()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                    data.data?.let {
                        try {
                            // The picked content is decoded once, before the note's file is
                            // touched, so content that cannot be read keeps the old picture.
                            val bitmap = uriToBitmap(it)
                            if (imageFile != null) {
                                // The PNG is written beside the file the note already points to
                                // and moved over it once complete, so a failed write also keeps
                                // the old picture. The path saved by the save action stays the
                                // same. PNG is lossless, so the quality value of 100 has no effect.
                                val written = File(imageFile!!.path + ".new")
                                // use closes the stream even if compress throws, and that
                                // exception reaches the catch below.
                                FileOutputStream(written).use { fos ->
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                                    fos.flush()
                                }
                                if (imageFile!!.exists())
                                    imageFile!!.delete()
                                written.renameTo(imageFile!!)
                                // The preview shows the new picture only once it is on disk.
                                image!!.setImageBitmap(bitmap)
                            } else toast("ImageFile = null")

                        } catch (e: Exception) {
                            // The preview and the note's file still show the old picture.
                            toast("There was a problem while trying to update image")
                            e.printStackTrace()
                        }

                    } ?: toast("uri is null")
                }
            } else toast("Data is null")
        }
    }

    var shared: Shared? = null
    var message: MyEditText? = null


    var database: UserDatabase? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)

        image = findViewById(R.id.image)

        message = findViewById(R.id.content)

        // The launcher must supply "src", the path of the note's picture, because it is unwrapped
        // with !!; "content" fills the editor, and "id" is read later by the save action.
        val src = intent.getStringExtra("src")
        val cnt = intent.getStringExtra("content")
        message!!.setText(cnt)

        newDIR = File(Res.Storage.DONOTDELETE)
        imageFile = File(src!!)
        // decodeFile returns null for a missing or unreadable file, which leaves the preview empty
        // while imageFile still points at that path.
        image!!.setImageBitmap(BitmapFactory.decodeFile(imageFile!!.absolutePath))

        database = UserDatabase(this)
        shared = Shared(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        assert(supportActionBar != null)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.title = "Edit Image"

        toolbar!!.setNavigationOnClickListener {
            onBackPressed()
        }

        // Clearing the translucent flag and drawing the system bar backgrounds are what let the
        // status bar colour set below take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.colorGrey)
        }

        // The editor's text size comes from the Shared settings, converted to a float for
        // textSize.
        message!!.textSize = shared!!.textSize.toFloat()

        // Replaces the selection menu with StyleCallback's formatting actions.
        message!!.customSelectionActionModeCallback = StyleCallback()

        message!!.setSyntaxBoldRules(
            SyntaxHighlightRule("/\\*(.*?)\\*/"), // '*' => Bold
            SyntaxHighlightRule("/~(.*?)~/"), // '~' => Italic
            SyntaxHighlightRule("/_(.*?)_/"), // '_' => Underline
            SyntaxHighlightRule("/-(.*?)-/"), // '-' Strikethrough
            SyntaxHighlightRule("/\\*"),
            SyntaxHighlightRule("\\*/"),
            SyntaxHighlightRule("/~"),
            SyntaxHighlightRule("~/"),
            SyntaxHighlightRule("/-"),
            SyntaxHighlightRule("-/"),
            SyntaxHighlightRule("_/"),
            SyntaxHighlightRule("/_")
        )

        // Same permission check and picker as the Snackbar action in onOptionsItemSelected; when
        // permission is asked for instead, onRequestPermissionsResult opens the picker on grant.
        image!!.setOnClickListener {
            val readstorage = ContextCompat.checkSelfPermission(this, permissions[2])
            val writestorage = ContextCompat.checkSelfPermission(this, permissions[1])

            // The picker offers only the gallery, so the storage permissions are the ones it needs.
            if (writestorage != accepted || readstorage != accepted)
                ActivityCompat.requestPermissions(this@ImageEditActivity, permissions, 200)
            else
                selectImage()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_text_toolbar, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == R.id.save) {
            val text = message!!.text.toString()
            // If the "id" extra is missing, id!! throws inside the try below, so the error toast
            // shows instead of a crash.
            val id = intent.getStringExtra("id")

            try {
                // The stored path is the same file that onActivityResult overwrote, so saving
                // records the text with the current picture; only a true result closes the screen,
                // and a false one leaves it open with no message.
                if (database!!.updateImage(id!!, text, imageFile!!.absolutePath)) {
                    Toast.makeText(this, "Updated Successfully", Toast.LENGTH_SHORT).show()
                    finish()
                }
            } catch (e: Exception) {
                Toast.makeText(this, "There was a problem while trying to update image", Toast.LENGTH_SHORT).show()
                e.printStackTrace()
            }
        } else {
            // Any menu item other than save lands here and offers the picker through a Snackbar
            // action.
            Snackbar.make(findViewById<View>(R.id.parent), "Please choose image", Snackbar.LENGTH_LONG)
                    .setAction("Choose Image") {
                        val readstorage = ContextCompat.checkSelfPermission(this, permissions[2])
                        val writestorage = ContextCompat.checkSelfPermission(this, permissions[1])

                        if (writestorage != accepted || readstorage != accepted)
                            ActivityCompat.requestPermissions(this@ImageEditActivity, permissions, 200)
                        else
                            selectImage()
                    }.show()
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Opens the picker when both storage permissions are granted; the camera is not needed
            // for the gallery. Indices 0, 1 and 2 follow the order of the permissions array:
            // camera, write storage, read storage.
            200 -> if (grantResults.isNotEmpty() &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[2] == PackageManager.PERMISSION_GRANTED)
                selectImage()
        }
    }


    /**
     * Formatting actions for the editor's selection: each one wraps the selected text in an
     * opening and a closing marker and puts the result back into the editor.
     */
    internal inner class StyleCallback : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            val inflater = mode.menuInflater
            inflater.inflate(R.menu.style, menu)
            // Select all is removed from the menu shown for a selection.
            menu.removeItem(android.R.id.selectAll)
            return true
        }

        /**
         * Returning false tells the framework that the menu needs no update after it is created.
         */
        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
            // A selection made backwards has its start after its end, so the two are put in order.
            val start = minOf(message!!.selectionStart, message!!.selectionEnd)
            val end = maxOf(message!!.selectionStart, message!!.selectionEnd)
            val text = message!!.text
            // A copy of the editor's text is changed and then set back, so the edit reaches the
            // editor only through setText.
            val spans = SpannableStringBuilder(text)
            val stringBuilder: StringBuilder
            val closeMarker: String
            when (item.itemId) {
                R.id.bold -> {
                    stringBuilder = StringBuilder("/*")
                    stringBuilder.append(spans.subSequence(start, end))
                    closeMarker = "*/"
                }

                R.id.italic -> {
                    stringBuilder = StringBuilder("/~")
                    stringBuilder.append(spans.subSequence(start, end))
                    closeMarker = "~/"
                }

                R.id.underline -> {
                    stringBuilder = StringBuilder("/_")
                    stringBuilder.append(spans.subSequence(start, end))
                    closeMarker = "_/"
                }

                R.id.strike -> {
                    stringBuilder = StringBuilder("/-")
                    stringBuilder.append(spans.subSequence(start, end))
                    closeMarker = "-/"
                }

                else -> return false
            }

            spans.replace(start, end, stringBuilder.append(closeMarker).toString())
            message!!.setText(spans)
            return true
        }

        /**
         * The callback holds no state, so ending the mode needs no cleanup.
         */
        override fun onDestroyActionMode(mode: ActionMode?) {}

    }
}
