/*
 * Checks the reset code the user was emailed. The code field calls confirm() by itself once six
 * characters are present, and confirm() posts the code with the email read from Shared in
 * onCreate. Around the request, show() and hide() swap the form for a progress view. A "success"
 * reply moves on to ChangePasswordActivity, which reads the same stored email. A "fail" reply is
 * sorted by its message: an expired code gets a snackbar linking back to ForgotAccountActivity,
 * and an invalid code gets a snackbar and a cleared field for another try.
 */
package com.rensarix.notebook

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.snackbar.Snackbar
import com.rensarix.notebook.links.Res
import com.rensarix.notebook.shared.Shared
import com.jkb.vcedittext.VerificationCodeEditText
import org.json.JSONArray
import org.json.JSONException
import java.util.HashMap

class ConfirmationActivity : AppCompatActivity() {
    lateinit var code: VerificationCodeEditText
    lateinit var progress: View
    lateinit var parent: LinearLayout
    lateinit var progressText: TextView
    /**
     * This is read once in onCreate and reused by every confirm() call. The !! there throws if
     * Shared holds no confirmation email.
     */
    lateinit var email: String

    @SuppressLint("SetTextI18n")
    private fun confirm() {
        progressText.text = "Confirming code"
        show()
        val request = object : StringRequest(
            Request.Method.POST,
            Res.CHECK_CODE,
            Response.Listener {
                hide()
                // Only a bracket-wrapped body is parsed; any other body shows the connection
                // snackbar. An empty array or a missing key throws JSONException and lands in the
                // catch.
                if (it.startsWith("[") && it.endsWith("]")) {
                    val jsonArray: JSONArray?
                    try {
                        jsonArray = JSONArray(it)
                        val response = jsonArray.getJSONObject(0).getString("response")
                        // A response value other than "success" or "fail" only hides the progress
                        // view and shows nothing.
                        if (response == "success") {
                            Toast.makeText(this, "Change password", Toast.LENGTH_SHORT).show()
                            startActivity(Intent(applicationContext, ChangePasswordActivity::class.java))
                            // Finishing here keeps Back from returning to the code screen after
                            // moving on.
                            finish()
                        } else if (response == "fail") {
                            var msg = jsonArray.getJSONObject(0).getString("message")
                            // A message other than "expiry" or "invalid" matches no branch, so no
                            // snackbar appears.
                            when (msg) {
                                "expiry" -> {

                                    val snackbar: Snackbar = Snackbar.make(
                                        findViewById(R.id.parent),
                                        "This code is expired",
                                        Snackbar.LENGTH_LONG
                                    )
                                    snackbar.setAction("Request Code", object : View.OnClickListener {
                                        override fun onClick(v: View?) {
                                           // The action reopens ForgotAccountActivity so the user
                                           // can request a fresh code, and closes this screen.
                                           startActivity(Intent(applicationContext, ForgotAccountActivity::class.java))
                                            finish()
                                        }
                                    })
                                    snackbar.show()

                                }
                                "invalid" -> {
                                    Snackbar.make(
                                        findViewById(R.id.parent), "Invalid code",
                                        Snackbar.LENGTH_LONG
                                    ).show()
                                    // Clearing the field leaves its length at 0, so the watcher
                                    // does not resend. The next full six characters trigger a new
                                    // confirm().
                                    code.setText(null)
                                }

                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Snackbar.make(
                            findViewById(R.id.parent), "Please check internet connection",
                            Snackbar.LENGTH_LONG
                        ).show()
                    }
                } else {
                    Snackbar.make(
                        findViewById(R.id.parent), "Please check internet connection",
                        Snackbar.LENGTH_LONG
                    ).show()
                }

            },
            Response.ErrorListener {
                Snackbar.make(findViewById(R.id.parent), "Please check your internet connection",
                    Snackbar.LENGTH_LONG).show()
                hide()

            }) {

            override fun getParams(): MutableMap<String, String>? {
                val params = HashMap<String, String>()
                params.put("action", "reset")
                // The trim drops leading and trailing characters at or below the space code, so "
                // 123456 " is sent as "123456".
                params.put("key", code.text.toString().trim { it <= ' ' })
                params.put("email", email)

                return params
            }

        }

        val queue = Volley.newRequestQueue(applicationContext)
        // The queue's threads stop once its one request is done.
        queue.addRequestFinishedListener<String> { queue.stop() }
        queue.add(request)
        queue.start()


    }

    private fun hide() {
        progress.visibility = View.GONE
        parent.visibility = View.VISIBLE
    }

    private fun show() {
        progress.visibility = View.VISIBLE
        parent.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coonfirmation)
        code = findViewById(R.id.email)

        email = Shared(this).confirmEmail!!

        progress = findViewById(R.id.progress)
        parent = findViewById(R.id.content)
        progressText = progress.findViewById(R.id.note)


        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setTitle("Confirmation")

        toolbar.setNavigationOnClickListener {
            finish()
        }

        // The code is submitted as soon as all six digits are entered
        code.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // This runs on every text change, so a request goes out whenever the length is
                // exactly 6. For example, deleting one digit and typing it again sends a second
                // request.
                if (s.toString().length == 6) {
                    confirm()
                }
            }

        })

            // Setting empty text runs the watcher with length 0, so no request is sent when the
            // screen opens.
            code.setText("")
    }


}
