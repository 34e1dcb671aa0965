/*
 * Collects an email and password, checks them, and posts them to the registration endpoint through
 * Volley while a progress panel replaces the form. The first object of the JSON reply decides the
 * outcome. On success the returned user id and the email are stored through Shared, and the id is
 * drawn as a QR code in a dialog whose two buttons both lead on to SyncActivity. Only the Save
 * button first writes the image to a PNG file. The show and hide pair swap the form and progress
 * panels, and each network callback calls hide first, so the form comes back whatever the result.
 */
package com.rensarix.notebook

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.rensarix.notebook.links.Res
import com.rensarix.notebook.shared.Shared
import com.rensarix.notebook.utils.Validates
import com.journeyapps.barcodescanner.BarcodeEncoder

import java.io.File
import java.io.FileOutputStream

import org.json.JSONArray
import org.json.JSONException

class RegisterActivity : AppCompatActivity() {

    lateinit var email: TextInputEditText
    lateinit var password: TextInputEditText
    lateinit var submit: Button
    /**
     * Progress panel and form container; show and hide keep exactly one of them visible.
     */
    lateinit var progress: View
    lateinit var parent: LinearLayout
    lateinit var progressText: TextView

    /**
     * Target PNG for the saved QR code, set in onCreate under Res.Storage.HOME; each save writes
     * to this same file name, replacing the earlier image.
     */
    lateinit var path: File
    /**
     * A single builder held by the activity, configured by generateQR when the registration
     * succeeds.
     */
    lateinit var alert: AlertDialog.Builder
    lateinit var shared: Shared


    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        shared = Shared(this)
        alert = AlertDialog.Builder(this)

        val toolbar: Toolbar = findViewById(R.id.toolbar)

        progress = findViewById(R.id.progress)
        parent = findViewById(R.id.content)

        // The label sits inside the progress layout, so it is looked up on that view rather than
        // on the activity.
        progressText = progress.findViewById(R.id.note)

        setSupportActionBar(toolbar)

        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeButtonEnabled(true)
        actionBar.title = "Registration"

        toolbar.setNavigationOnClickListener {
            finish()
        }

        // Only the last directory level is created and the result is not checked; if creation
        // fails, writing the QR file later throws and lands in the Save button's catch.
        val file = File(Res.Storage.HOME)
        if (!file.exists()) {
            file.mkdir()
        }

        path = File(file, "/qr_image.png")

        // A stored user id sends the user straight to BackupAtActivity and closes this screen.
        if (shared.userId != null) {
            startActivity(Intent(applicationContext, BackupAtActivity::class.java))
            finish()
        }

        email = findViewById(R.id.email)
        password = findViewById(R.id.password)
        submit = findViewById(R.id.submit)

        progressText.text = "Registering..."

        // Validation stops at the first failing field and sets its error; only when both fields
        // pass is the form hidden and the request sent.
        submit.setOnClickListener {
            val validates = Validates()
            if (!validates.email(email.text.toString()) || TextUtils.isEmpty(email.text)) {
                email.error = "Please provide a valid email address"
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(password.text)) {
                password.error = "Provide a valid password"
                return@setOnClickListener
            }
            show()
            register(email.text.toString(), password.text.toString())
        }
    }


    private fun register(email: String, password: String) {
        // A new queue is built for each registration attempt, and the request captures the email
        // and password passed in here.
        val queue = Volley.newRequestQueue(this)

        val request = object : StringRequest(Method.POST, Res.REGISTER,
                Response.Listener<String> { response ->
                    hide()
                    // A body not wrapped in square brackets is reported as a connectivity problem
                    // and is never parsed.
                    if (response.startsWith("[") && response.endsWith("]")) {
                        try {
                            val jsonArray = JSONArray(response)
                            // Only the first array element is read, and its response field picks
                            // the branch. For example, [{"response":"exists","message":"Taken"}]
                            // shows Taken with a Login action, while a missing field throws
                            // JSONException into the catch below.
                            when (jsonArray.getJSONObject(0).getString("response")) {
                                "success" -> {
                                    // The id is stored before the dialog is built, so it stays
                                    // saved even if QR generation fails.
                                    val id = jsonArray.getJSONObject(0).getString("user_id")
                                    shared.userId = id
                                    shared.setUsername(email)
                                    generateQR(id)

                                }
                                "exists" -> {
                                    // The Login action opens LoginActivity and closes
                                    // registration.
                                    Snackbar.make(findViewById<View>(R.id.parent),
                                            jsonArray.getJSONObject(0).getString("message"), Snackbar.LENGTH_SHORT).setAction("Login",
                                            View.OnClickListener {
                                                val intent = Intent(applicationContext, LoginActivity::class.java)
                                                startActivity(intent)
                                                finish()
                                            }).show()

                                }
                                else -> {
                                    // Any other response value shows the server's message field as
                                    // a long toast.
                                    val message =  jsonArray.getJSONObject(0).getString("message")
                                    Toast.makeText(applicationContext,
                                            message,
                                            Toast.LENGTH_LONG).show()
                                }
                            }
                        } catch (e: JSONException) {
                            // A malformed body is logged and reported as a failed registration.
                            e.printStackTrace()
                            Snackbar.make(findViewById<View>(R.id.parent), "There was an error while trying to register", Snackbar.LENGTH_LONG).show()
                        }

                    } else {
                        Snackbar.make(findViewById<View>(R.id.parent), "Please check internet connection", Snackbar.LENGTH_LONG).show()
                    }
                }, Response.ErrorListener { volleyError ->
            hide()
            // Network and HTTP failures end here; the volleyError detail is not shown to the user.
            Snackbar.make(findViewById<View>(R.id.parent), "There was an error while trying to register", Snackbar.LENGTH_LONG).show()
        }) {
            // For a POST StringRequest, Volley sends this map form-encoded as the request body.
            override fun getParams(): Map<String, String> {
                val map = HashMap<String, String>()
                map["email"] = email
                map["password"] = password
                return map
            }
        }

        queue.add(request)
        queue.start()
    }

    private fun show() {
        progress.visibility = View.VISIBLE
        parent.visibility = View.GONE
    }

    private fun hide() {
        progress.visibility = View.GONE
        parent.visibility = View.VISIBLE
    }

    @SuppressLint("InflateParams")
    private fun generateQR(user_id: String) {

        // Inflated without a parent because the dialog takes ownership of the view once it is
        // shown.
        val view = LayoutInflater.from(this).inflate(R.layout.generated_qr_item, null)
        alert.setView(view)
        // Not cancelable, so back presses and outside taps cannot dismiss it; the user must pick
        // Save or Delete, and both move on to SyncActivity.
        alert.setCancelable(false)

        try {
            // The user id itself is the QR payload, requested at 400 by 400.
            val bitMatrix = MultiFormatWriter().encode(user_id, BarcodeFormat.QR_CODE, 400, 400)
            val bitmap: Bitmap = BarcodeEncoder().createBitmap(bitMatrix)

            view.findViewById<ImageView>(R.id.code).setImageBitmap(bitmap)

            alert.setPositiveButton("Save", object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    try {
                        val fileOutputStream = FileOutputStream(path)
                        // PNG is lossless, so the quality argument of 100 does not change the
                        // output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
                        fileOutputStream.flush()
                        fileOutputStream.close()

                        val uri = Uri.fromFile(path)
                        // Asks the media scanner to index the new file so gallery apps can list
                        // it.
                        sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))

                        finish()
                        val intent = Intent(applicationContext, SyncActivity::class.java)
                        startActivity(intent)
                        finish()

                    } catch (e: Exception) {
                        e.printStackTrace()
                        // The dialog closes with the button, so the user is told the code is not kept.
                        Snackbar.make(findViewById<View>(R.id.parent), "The code could not be saved", Snackbar.LENGTH_LONG).show()
                    }
                }
            })

            alert.setNegativeButton("Delete", object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    // Delete writes nothing: the id stays stored in Shared and only the image is
                    // dropped.
                    val intent = Intent(applicationContext, SyncActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            })

            alert.create().show()
        } catch (e: Exception) {
            // If encoding fails, no dialog appears and the user stays on the restored form with
            // the id already stored.
            e.printStackTrace()
        }
    }
}
