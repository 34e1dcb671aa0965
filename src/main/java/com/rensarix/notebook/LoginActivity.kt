/*
 * Signs a user in either by email and password or by scanning a QR code that carries a user id,
 * and posts each to a server endpoint with Volley. The submit button and the scan icon lead to two
 * login overloads. The scan path goes through the barcode scanner and comes back in
 * onActivityResult. Both overloads swap the form for a progress view, and each listener calls
 * hide() first, then reads the first JSON object's "response" field. On "success" the user id,
 * name and email are saved in Shared and the activity hands off and finishes; a user id already in
 * Shared skips the form at startup.
 */
package com.rensarix.notebook

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.zxing.integration.android.IntentIntegrator
import com.rensarix.notebook.links.Res
import com.rensarix.notebook.shared.Shared
import com.rensarix.notebook.utils.Validates

import java.util.HashMap

import org.json.JSONArray
import org.json.JSONException

class LoginActivity : AppCompatActivity() {

    /**
     * Progress overlay whose note, progressText, names the login in progress; show() and hide()
     * keep it and parent in opposite visibility.
     */
    private lateinit var progress: View
    private lateinit var parent: LinearLayout
    private lateinit var progressText: TextView
    private lateinit var forgot: TextView
    private lateinit var email: TextInputEditText
    private lateinit var password: TextInputEditText
    private lateinit var submit: Button
    private lateinit var shared: Shared

    /**
     * Hides the form while a request is pending; every response and error listener undoes this
     * with hide() before doing anything else.
     */
    private fun show() {
        progress.visibility = View.VISIBLE
        parent.visibility = View.GONE
    }

    private fun hide() {
        progress.visibility = View.GONE
        parent.visibility = View.VISIBLE
    }

    /**
     * Returns the field's current text, which may be null; callers either call toString() on it or
     * test it with TextUtils.isEmpty.
     */
    private fun getText(editText: TextInputEditText): CharSequence? {
        return editText.text
    }

    /**
     * Launches the ZXing scanner, limited to QR codes on camera index 0; the scanned text arrives
     * later in onActivityResult, not here.
     */
    private fun scan() {
        val integrator = IntentIntegrator(this)
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
        integrator.setCameraId(0)
        integrator.initiateScan()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns null when the request code is not the scanner's, so other
        // results skip straight to super.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)

        if (result != null) {
            try {
                // contents is a platform type; if it is null, passing it to login's non-null
                // parameter throws before login runs, and the catch only logs it, leaving the form
                // shown.
                val scannedUserId = result.contents
                login(scannedUserId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Runs after handling, so the superclass still receives every result, scanned or not.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Logs in with only a scanned user id; success leads to OnlineBackupActivity rather than the
     * SyncActivity used by the email path.
     */
    @SuppressLint("SetTextI18n")
    private fun login(scannedUserId: String) {
        // Set before show() so the overlay appears with this note.
        progressText.text = "Validating userId scanned..."
        show()

        val request = object : StringRequest(Request.Method.POST, Res.LOGIN_SMART,
                Response.Listener<String> { response ->
                    hide()
                    // A body that is not bracketed like a JSON array is not parsed and is reported
                    // as a connectivity problem instead.
                    if(response.startsWith("[") && response.endsWith("]")) {
                        try {
                            val array = JSONArray(response)
                            // Only the first array element is read; an empty array or a missing
                            // key throws JSONException, which is logged and shows the user
                            // nothing.
                            val userId = array.getJSONObject(0).getString("user_id")
                            val name = array.getJSONObject(0).getString("name")
                            val userEmail = array.getJSONObject(0).getString("email")
                            val status = array.getJSONObject(0).getString("response")

                            if(status == "success") {
                                shared.userId = userId
                                shared.notebookName = name
                                // The email comes from the server here, since no address was typed
                                // on this path.
                                shared.setUsername(userEmail)

                                val intent = Intent(applicationContext,
                                        OnlineBackupActivity::class.java)
                                startActivity(intent)
                                finish()
                            } else if(status == "na") {
                                Snackbar.make(findViewById(R.id.parent), "The accountID provided is invalid", Snackbar.LENGTH_SHORT)
                                        .setAction("Register", object : View.OnClickListener {
                                            override fun onClick(view: View) {
                                                val intent = Intent(applicationContext,
                                                        RegisterActivity::class.java)
                                                startActivity(intent)
                                                finish()
                                            }

                                        }).show()
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    } else {
                        Snackbar.make(findViewById(R.id.parent), "Please check internet connection", Snackbar.LENGTH_LONG)
                                .show()
                    }
                },
                Response.ErrorListener { error ->
                    hide()
                    Snackbar.make(findViewById(R.id.parent), "There was an error while trying to login", Snackbar.LENGTH_LONG)
                            .show()
                }) {
            // Volley encodes this map as the form body of the POST.
            override fun getParams(): Map<String, String> {
                val map = HashMap<String, String>()
                map["user_id"] = scannedUserId

                return map
            }
        }

        // A new queue is built for each scan login.
        val queue = Volley.newRequestQueue(this)
        queue.add(request)
        queue.start()
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val register = findViewById<TextView>(R.id.register)
        progress = findViewById(R.id.progress)
        parent = findViewById(R.id.content)
        progressText = progress.findViewById(R.id.note)
        shared = Shared(this)
        forgot = findViewById(R.id.forgot)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Non-null here because setSupportActionBar ran just above.
        supportActionBar!!.apply {
            //Set back button
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
            title = "Login"
        }

        // The up arrow only closes this screen, returning to whatever started it.
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })

        register.text = HtmlCompat.fromHtml("<u>Create New Account</u>", HtmlCompat.FROM_HTML_MODE_LEGACY)
        forgot.text = HtmlCompat.fromHtml("<u>Forgot Password?</u>", HtmlCompat.FROM_HTML_MODE_LEGACY)
        // The forgot link starts hidden and is revealed only after the server answers "wp".
        forgot.visibility = View.GONE
        forgot.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(applicationContext,
                        ForgotAccountActivity::class.java)
                startActivity(intent)
                finish()
            }

        })

        register.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(applicationContext,
                        RegisterActivity::class.java)
                startActivity(intent)
                finish()
            }

        })

        // A stored user id means a session already exists, so the screen forwards straight to
        // OnlineBackupActivity; finish() does not return, so the rest of onCreate still runs.
        if(shared.userId != null) {
            startActivity(Intent(applicationContext, OnlineBackupActivity::class.java))
            finish()
        }

        email = findViewById(R.id.email)
        password = findViewById(R.id.password)
        submit = findViewById(R.id.submit)
        val scanned = findViewById<ImageView>(R.id.scanned)

        // Set once here; the scan login replaces it with its own note.
        progressText.text = "Signing in, please wait..."
        submit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val validates = Validates()
                // The email must pass validates.email and be non-empty, and then the password must
                // be non-empty; the error is set on the email field first and on the password only
                // once the email is accepted.
                if(validates.email(getText(email).toString()) && !TextUtils.isEmpty(getText(email))) {
                    if(!TextUtils.isEmpty(getText(password))) {
                        // Here the caller shows progress, whereas the scan path calls show()
                        // inside login.
                        show()
                        login(getText(email).toString(), getText(password).toString())
                    } else {
                        password.error = "Provide a valid password"
                    }
                } else {
                    email.error = "Provide a valid email address"
                }
            }

        })

        scanned.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                scan()
            }

        })
    }

    /**
     * Posts the typed email and password to Res.LOGIN; on success the typed email, not a server
     * value, is saved as the username.
     */
    private fun login(email: String, password: String) {
        val request = object : StringRequest(Request.Method.POST, Res.LOGIN,
                Response.Listener<String> { response ->
                    hide()
                    if(response.startsWith("[") && response.endsWith("]")) {
                        try {
                            val array = JSONArray(response)
                            val status = array.getJSONObject(0).getString("response")
                            if (status != null) {
                                // This first when covers the outcomes that leave the screen or
                                // offer registration; each branch returns from the listener so
                                // nothing after it runs.
                                when (status) {
                                    "success" -> {
                                        val userId = array.getJSONObject(0).getString("user_id")
                                        val name = array.getJSONObject(0).getString("name")

                                        shared.userId = userId
                                        shared.notebookName = name
                                        shared.setUsername(email)

                                        val intent = Intent(applicationContext,
                                                SyncActivity::class.java)
                                        startActivity(intent)
                                        finish()
                                        return@Listener
                                    }
                                    "na" -> {
                                        Snackbar.make(findViewById(R.id.parent), "The Email address you provided is not registered", Snackbar.LENGTH_SHORT)
                                                .setAction("Register", object : View.OnClickListener {
                                                    override fun onClick(view: View) {
                                                        val intent = Intent(applicationContext,
                                                                RegisterActivity::class.java)
                                                        startActivity(intent)
                                                        finish()
                                                    }

                                                }).show()
                                        return@Listener
                                    }
                                }
                            }

                            // Example: [{"response":"wp"}] matches nothing above, lands here,
                            // reveals the forgot link and returns before the toast.
                            when(status) {
                                "wp" -> {
                                    forgot.visibility = View.VISIBLE
                                    Snackbar.make(findViewById(R.id.parent), "You provide wrong password", Snackbar.LENGTH_SHORT)
                                            .setAction("Forgot?", object : View.OnClickListener {
                                                override fun onClick(view: View) {
                                                    val intent = Intent(applicationContext,
                                                            ForgotAccountActivity::class.java)
                                                    startActivity(intent)
                                                    finish()
                                                }

                                            }
                                            ).show()
                                    return@Listener
                                }
                            }

                            // Reached for any status other than success, na and wp; e.g.
                            // [{"response":"x","message":"Try later"}] shows "Try later" as a
                            // toast, and a missing message throws JSONException, which is only
                            // logged.
                            val message: String = array.getJSONObject(0).getString("message")
                            Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    } else {
                        Snackbar.make(findViewById(R.id.parent), "Please check internet connection", Snackbar.LENGTH_LONG)
                                .show()
                    }
                },
                Response.ErrorListener { error ->
                    hide()
                    // Every Volley error, including HTTP error codes from the server, is reported
                    // as a connectivity problem here.
                    Snackbar.make(findViewById(R.id.parent), "Please check internet connection", Snackbar.LENGTH_LONG)
                            .show()
                }) {
            // Both fields are sent exactly as typed, with no trimming.
            override fun getParams(): Map<String, String> {
                val map = HashMap<String, String>()
                map["email"] = email
                map["password"] = password

                return map
            }
        }

        // A new queue is built for each email login.
        val queue = Volley.newRequestQueue(this)
        // The queue's threads stop once its one request is done.
        queue.addRequestFinishedListener<String> { queue.stop() }
        queue.add(request)
        queue.start()
    }
}
