/*
 * Shows and edits the signed-in user's profile: a name field, a label with the stored username and
 * a round picture loaded from local storage. Editing the name reveals an update button that stores
 * the name in Shared and posts it to the server with Volley; a server failure or network error
 * clears the stored name again. Tapping the picture checks the storage permissions, then offers
 * picking an image, which goes through a cropper, is written as a PNG named after the user id and
 * is uploaded as Base64, or removing it, which asks for confirmation and posts a removal request.
 * The user id, the local picture file and the changes flag are shared by all of these paths, and
 * updateButton is the common step that reloads the fields and the picture after each of them.
 */
package com.rensarix.notebook

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.snackbar.Snackbar
import com.rensarix.notebook.links.Res
import com.rensarix.notebook.shared.Shared
import com.theartofdev.edmodo.cropper.CropImage

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

import org.json.JSONArray

class ProfileActivity : AppCompatActivity() {
    /**
     * Requested together under code 200 when the picture is tapped; the order must be kept,
     * because the permission result handler reads the grants by position.
     */
    val permissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    )

    /**
     * Request code for the gallery chooser, which lets onActivityResult tell the picked image
     * apart from the cropper's result.
     */
    val pickedChooser = 1000
    /**
     * Set once in onCreate from the user id at that moment; with no user id the template yields a
     * name ending in null.png. The crop is written here and it is deleted from here on removal or
     * on a failed upload.
     */
    private var imageFile: File? = null
    /**
     * Set true by the name watcher and never set back to false in this class. The watcher is
     * registered before the first updateButton call, so the setText there fires it too, and the
     * flag is already true once onCreate returns.
     */
    private var changes = false
    private var icon: ImageView? = null
    private var name: EditText? = null
    private var updateBtn: Button? = null
    private var email: TextView? = null

    private var taken = false

    /**
     * Alias for PackageManager.PERMISSION_GRANTED, compared with the results of
     * checkSelfPermission and with the grant results.
     */
    val accepted = PackageManager.PERMISSION_GRANTED

    /**
     * Decodes the stored picture and re-encodes it as PNG, then Base64 with flag DEFAULT,
     * which wraps the output in lines of 76 characters. PNG is lossless, so the quality value of
     * 100 has no effect.
     */
    private fun convertBitmapToString(path: String): String {
        val image = BitmapFactory.decodeFile(path)
        val out = ByteArrayOutputStream()
        image.compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
    }

    /**
     * Builds both the confirmation dialog and the removal request up front, but the request is
     * only queued when Remove is tapped; Cancel just closes the dialog.
     */
    private fun delete() {
        val progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)
        progressDialog.setMessage("Removing profile picture")

        val builder = AlertDialog.Builder(this)
        builder.setMessage("Are you sure you want to remove profile picture?")
        // The reply is a JSON array whose first object carries the outcome under response, unlike
        // the update calls, which use result.
        val request = object : StringRequest(Request.Method.POST, Res.REMOVE_PROFILE_PICTURES, Response.Listener<String> { s ->
            try {
                val jsonArray = JSONArray(s)

                val response = jsonArray.getJSONObject(0).getString("response")
                if (response == "success") {
                    // The local file goes only after the server reports success, and updateButton
                    // then reloads the picture so the placeholder shows.
                    if (imageFile!!.exists()) {
                        imageFile!!.delete()
                        updateButton()
                    }
                    Toast.makeText(applicationContext, "Successfully deleted", Toast.LENGTH_SHORT).show()
                } else {
                    // On any outcome other than success, the server's own message text is shown to
                    // the user as it is.
                    val msg = jsonArray.getJSONObject(0).getString("message")
                    Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
                }
                updateButton()
                progressDialog.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // This second dismiss also runs when parsing throws, so the non-cancelable dialog does
            // not stay on screen after a bad reply.
            progressDialog.dismiss()
        }, Response.ErrorListener {
            progressDialog.dismiss()
            Toast.makeText(applicationContext, "Please check your internet connection", Toast.LENGTH_SHORT)
                    .show()
        }) {
            override fun getParams(): MutableMap<String, String> {
                val params = mutableMapOf<String, String>()

                // Read when Volley builds the body, not when the dialog opens; the Remove item
                // only calls delete when a user id is stored.
                val userId = Shared(applicationContext).userId!!

                params["user_id"] = userId

                return params
            }
        }


        // Each confirmation creates a new request queue for this one request.
        builder.setPositiveButton("Remove", DialogInterface.OnClickListener { dialog, which ->
            val queue = Volley.newRequestQueue(applicationContext)
            queue.add(request)
            queue.start()

            dialog.dismiss()
            // The progress dialog cannot be cancelled, so only the response or error listener
            // closes it.
            progressDialog.show()
        })

        builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
        })

        builder.create().show()

    }

    /**
     * Items are matched by their label text below, so renaming an entry in the list means changing
     * the matching branch too.
     */
    private fun selectImage() {
            // A missing picture folder is created first, and the dialog follows in the same tap
            if (File(Res.Storage.PROFILE_PICTURE).exists() || File(Res.Storage.PROFILE_PICTURE).mkdirs()) {
                val list = arrayOf<CharSequence>("Choose from Gallery", "Remove", "Cancel")
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Change Profile Photo")
                builder.setItems(list, DialogInterface.OnClickListener { d, index ->
                    when {
                        list[index] == "Choose from Gallery" -> {
                            val intent = Intent()
                            intent.type = "image/*"
                            intent.action = Intent.ACTION_GET_CONTENT
                            // The chosen image comes back in onActivityResult under pickedChooser.
                            startActivityForResult(Intent.createChooser(intent, "Pick an image to upload"), pickedChooser)
                        }
                        list[index] == "Remove" -> {
                            val storagePermission = ContextCompat.checkSelfPermission(
                                    this@ProfileActivity,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            )
                            val readPermission = ContextCompat.checkSelfPermission(
                                    this@ProfileActivity,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            )
                            // Removal needs both storage permissions; without them this branch
                            // requests nothing and only refreshes the screen.
                            if (storagePermission == accepted && readPermission == accepted) {

                                if (Shared(applicationContext).userId != null)
                                    delete()
                                else {
                                    val snack = Snackbar.make(
                                            findViewById(R.id.parent),
                                            "You need to login",
                                            Snackbar.LENGTH_LONG
                                    )

                                    // Unlike the sign-in prompts in the update methods, this
                                    // action also finishes the profile screen.
                                    snack.setAction("Login", object : View.OnClickListener {
                                        override fun onClick(v: View?) {
                                            startActivity(Intent(applicationContext, LoginActivity::class.java))
                                            finish()
                                        }

                                    })
                                    snack.show()
                                }
                            }
                            // Runs right after the confirmation dialog opens, before any reply;
                            // delete refreshes again once the server answers.
                            updateButton()
                        }
                        else -> {
                            d.dismiss()
                        }
                    }
                })
                builder.create().show()

        }
    }

    /**
     * Called from the name watcher. When signed in, the button shows Update Info only while
     * changes is true and the field is not empty; for example, clearing the field hides it and
     * typing one letter shows it again. When signed out, only the text changes and the visibility
     * is left as it was.
     */
    @SuppressLint("SetTextI18n")
    private fun updateBTN() {

        if (Shared(applicationContext).userId == null) {
            updateBtn!!.text = "Sign in"
        } else {
            if (changes) {
                if (name!!.text.isNotEmpty()) {
                    updateBtn!!.text = "Update Info"
                    updateBtn!!.visibility = View.VISIBLE
                    return
                }
            }
            updateBtn!!.visibility = View.GONE
        }
    }

    /**
     * Full refresh from Shared: the button label, the name field, the username label and the
     * picture. It never sets the button visible, so the visibility comes from updateBTN or from
     * the layout.
     */
    @SuppressLint("SetTextI18n")
    private fun updateButton() {
        if (Shared(applicationContext).userId == null) {
            updateBtn!!.text = "Sign in"

        } else {
            if (changes) {
                updateBtn!!.text = "Update Info"
            } else {
                updateBtn!!.visibility = View.GONE
            }
        }

        // Setting the field's text here fires the name watcher, which runs updateBTN with changes
        // true.
        val storedName = Shared(applicationContext).notebookName
        val username = Shared(applicationContext).userUsername

        if (storedName == null)
            name!!.setText(null)
        else
            name!!.setText(storedName)

        if (username == null)
            email!!.text = "Sign in | Create New Account"
        else
            email!!.text = username

        // Both memory and disk caching are off, so a file replaced at the same path is read again
        // instead of an old cached image being shown; when the file is missing, the placeholder
        // stays.
        Glide.with(applicationContext)
                .asBitmap()
                .skipMemoryCache(true)
                .diskCacheStrategy(
                        DiskCacheStrategy.NONE
                )
                .placeholder(R.drawable.ic_add_a_photo_black_24dp)
                .load(Res.Storage.PROFILE_PICTURE + "/" + Shared(applicationContext).userId + ".png")
                .into(icon!!)
    }

    /**
     * The name is read from the field when Volley sends, and Shared must already hold it, because
     * every failure path clears it.
     */
    private fun updateDetails() {

        val progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)
        progressDialog.setMessage("Updating Details")
        progressDialog.show()

        // On a reply other than success, the server's result value is put into the message; a
        // reply of failed shows "The process is aborted: failed".
        val res = Response.Listener<String> { s ->
            progressDialog.dismiss()
            try {
                val jsonArray = JSONArray(s)
                val result = jsonArray.getJSONObject(0).getString("result")
                if (result == "success") {
                    Toast.makeText(applicationContext, "Details are updated", Toast.LENGTH_SHORT).show()
                    updateButton()
                } else {
                    Shared(applicationContext).notebookName = null
                    Toast.makeText(applicationContext, "The process is aborted: $result", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val error = Response.ErrorListener {
            // Runs before the stored name is cleared below, so the field is refilled from the name
            // that was just stored, and the user's text stays visible for Retry.
            updateButton()

            progressDialog.dismiss()
            val snack = Snackbar.make(findViewById(R.id.parent), "Check internet connection", Snackbar.LENGTH_SHORT)
            snack.setAction("Retry", object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The failure cleared the stored name, so Retry stores it again as the update
                    // button does.
                    Shared(applicationContext).notebookName = name!!.text.toString()
                    updateDetails()
                }

            })
            snack.show()
            Shared(applicationContext).notebookName = null
        }
        // Posts the name and the user id to the details endpoint; userId is forced non-null when
        // the body is built.
        val request = object : StringRequest(Request.Method.POST, Res.CHANGE_DETAILS, res, error) {

            override fun getParams(): MutableMap<String, String> {
                val userId = Shared(applicationContext).userId
                val textMap = mutableMapOf<String, String>()

                textMap["name"] = name!!.text.toString()
                textMap["user_id"] = userId!!

                return textMap
            }
        }

        // Being signed in is tested here by the stored username, while the update button tests the
        // user id.
        if (Shared(applicationContext).userUsername == null) {
                val snack = Snackbar.make(
                        findViewById(R.id.parent),
                        "You need to sign in first",
                        Snackbar.LENGTH_SHORT
                )

                snack.setAction("Sign in", object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        startActivity(Intent(applicationContext, LoginActivity::class.java))
                    }

                })

                snack.show()
            }else {
                val queue = Volley.newRequestQueue(applicationContext)
                queue.add(request)

                queue.start()
            }


    }

    /**
     * Uploads the PNG already saved under the user id as Base64 in the pic field. Encoding happens
     * when Volley builds the body, so the file must be fully written before this is called and
     * must still exist when a Retry sends again.
     */
    private fun updateImage() {
        val progressDialog = ProgressDialog(this)
        progressDialog.setCancelable(false)
        progressDialog.setMessage("Updating profile picture")
        progressDialog.show()

        // Success refreshes the screen, which reloads the new picture through Glide.
        val res = Response.Listener<String> { s ->
            progressDialog.dismiss()
            try {
                val jsonArray = JSONArray(s)
                val result = jsonArray.getJSONObject(0).getString("result")
                if (result == "success") {
                    Toast.makeText(applicationContext, "Profile picture is updated", Toast.LENGTH_SHORT).show()
                    updateButton()
                } else {
                    Toast.makeText(applicationContext, "The process is aborted", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val error = Response.ErrorListener {
            updateButton()
            progressDialog.dismiss()
            val snack = Snackbar.make(findViewById(R.id.parent), "Check internet connection", Snackbar.LENGTH_SHORT)
            snack.setAction("Retry", object : View.OnClickListener {
                override fun onClick(v: View?) {
                    updateImage()
                }

            })
            // When the upload fails and the user does not tap Retry, the local file is removed so the
            // disk does not keep a picture the server never got; Retry sends the same file again.
            snack.addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    // DISMISS_EVENT_ACTION is the dismissal caused by tapping Retry; a timeout, a
                    // swipe or being replaced by another snackbar all count as not retrying.
                    if (event != DISMISS_EVENT_ACTION && imageFile!!.exists()) {
                        imageFile!!.delete()
                        updateButton()
                    }
                }
            })
            snack.show()

            updateButton()
        }
        val request = object : StringRequest(Request.Method.POST, Res.CHANGE_PP, res, error) {

            override fun getParams(): MutableMap<String, String> {
                val userId = Shared(applicationContext).userId
                val textMap = mutableMapOf<String, String>()
                // The path is rebuilt from the current user id, in the same form as imageFile in
                // onCreate, so both name the same file while the id is unchanged.
                val encodedPicture = convertBitmapToString(Res.Storage.PROFILE_PICTURE + "/" + userId + ".png")

                textMap["pic"] = encodedPicture
                textMap["user_id"] = userId!!

                return textMap
            }
        }

        if (Shared(applicationContext).userUsername == null) {
            val snack = Snackbar.make(
                    findViewById<View>(R.id.parent),
                    "You need to sign in first",
                    Snackbar.LENGTH_SHORT
            )

            snack.setAction("Sign in", object : View.OnClickListener {
                override fun onClick(v: View?) {
                    startActivity(Intent(applicationContext, LoginActivity::class.java))
                }

            })

            snack.show()
        } else {
            val queue = Volley.newRequestQueue(applicationContext)
            queue.add(request)

            queue.start()
        }
    }

    /**
     * Decodes the full image behind the content URI through the content resolver, at its stored
     * size.
     */
    private fun uriToBitmap(uri: Uri): Bitmap {
        return MediaStore.Images.Media.getBitmap(contentResolver, uri)
    }

    /**
     * Two stages share this callback: the gallery result opens the cropper, and the cropper's
     * result is saved and uploaded. Any result code other than OK from the gallery, a cancel
     * included, shows the Data is null toast.
     */
    @SuppressLint("Recycle")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == pickedChooser) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    val uri = data.data!!

                    // The crop frame is locked to a fixed aspect ratio, and the cropper reports
                    // back under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                    CropImage.activity(uri)
                            .setFixAspectRatio(true)
                            .start(this)
                }
            } else
                Toast.makeText(this, "Data is null", Toast.LENGTH_SHORT).show()
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The result is null when the user backs out of the cropper without a crop.
            val result = CropImage.getActivityResult(data)

            if (result?.uri != null) {
                val uri = result.uri
                // The crop is decoded once here for the preview and again below for writing the
                // file.
                val bitmap = uriToBitmap(uri)

                icon!!.setImageBitmap(bitmap)

                try {
                    // The picture folder was made by selectImage before the gallery opened;
                    // without it, creating or opening the file throws, and the catch below only
                    // prints the trace.
                    imageFile!!.createNewFile()
                    if (imageFile != null) {
                        if (imageFile!!.exists())
                            imageFile!!.delete()

                        // The file is written as PNG and closed before updateImage is called,
                        // because the upload reads it back from disk.
                        val fos = FileOutputStream(imageFile!!)

                        uriToBitmap(uri).compress(Bitmap.CompressFormat.PNG, 100, fos)
                        fos.flush()
                        fos.close()
                        taken = true
                        updateImage()
                    } else
                        Toast.makeText(this, "ImageFile = null", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else
                Toast.makeText(this, "uri is null", Toast.LENGTH_SHORT).show()
        }
    }

    @SuppressLint("SimpleDateFormat")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        // The toolbar doubles as the action bar, and its up arrow acts like the back button.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        assert(supportActionBar != null)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.title = "My Profile"

        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onBackPressed()
            }

        })

        updateBtn = findViewById(R.id.update)
        email = findViewById(R.id.email)
        name = findViewById(R.id.username)

        icon = findViewById(R.id.icon)

        // The path is fixed when the screen is created; signing in elsewhere later does not change
        // imageFile, while updateImage and updateButton rebuild the path from the current id.
        val root = java.lang.StringBuilder(Res.Storage.PROFILE_PICTURE)
        root.append("/${Shared(applicationContext).userId}.png")

        imageFile = File(root.toString())

        // Signed out, the button opens login. Otherwise the name is stored in Shared before the
        // request goes out, because updateButton and the Retry path refill the field from that
        // stored value.
        updateBtn!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (Shared(applicationContext).userId == null)
                    startActivity(Intent(applicationContext, LoginActivity::class.java))
                else {
                    if (name!!.text.toString().isEmpty())
                        Toast.makeText(applicationContext, "Please provide a username", Toast.LENGTH_SHORT).show()
                    else {
                        Shared(applicationContext).notebookName = name!!.text.toString()
                        updateDetails()
                    }
                }
            }

        })

        // Only onTextChanged acts; every change, a programmatic setText included, marks the
        // profile as changed and recomputes the button.
        name!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                changes = true
                updateBTN()
            }

        })

        // Requests all three permissions together, the camera included, although the picture
        // dialog only checks the two storage ones.
        icon!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val storagePermission = ContextCompat.checkSelfPermission(
                        this@ProfileActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                val readPermission = ContextCompat.checkSelfPermission(
                        this@ProfileActivity,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                )
                if (storagePermission == accepted && readPermission == accepted) {
                    selectImage()

                } else {
                    ActivityCompat.requestPermissions(this@ProfileActivity, permissions, 200)
                }
            }
        })

        // Initial fill of the labels, the name field and the picture once all views and listeners
        // are in place.
        updateButton()
    }

    /**
     * An interrupted request can return empty grant results, which the check below treats as not
     * granted. A non-empty result is read at positions 1 and 2, which matches the three
     * permissions requested from the picture.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 200) {
            // The indexes follow the order of the permissions array: 0 camera, 1 write, 2 read.
            // The picture dialog needs only the two storage permissions, not the camera.
            if (grantResults.isNotEmpty() && grantResults[1] == PackageManager.PERMISSION_GRANTED
                && grantResults[2] == accepted)
                selectImage()
        }
    }


}
