/*
 * Lets the user set a new password once the emailed code has been confirmed. The submit button
 * checks both fields, then changePassword posts the new password together with the stored
 * confirmation email. While the request runs, show() hides the form behind a progress view, and
 * every response path calls hide() to bring the form back. If the reply is a JSON array whose
 * first object has response "success", a snackbar offers a Login action; any other reply shows a
 * message. A new Volley queue is created for each call and stopped after its single request
 * finishes.
 */
package com.rensarix.notebook

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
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
import com.google.android.material.textfield.TextInputEditText
import com.rensarix.notebook.links.Res
import com.rensarix.notebook.shared.Shared
import org.json.JSONArray
import org.json.JSONException
import java.util.HashMap

class ChangePasswordActivity : AppCompatActivity() {

    /**
     * These views are bound in onCreate after setContentView, and reading any of them before that
     * throws, because they are lateinit.
     */
    lateinit var pass1: TextInputEditText
    lateinit var pass2: TextInputEditText

    /**
     * show() and hide() toggle progress and parent so that only one of the progress view and the
     * form is visible at a time.
     */
    lateinit var progress: View
    lateinit var parent: LinearLayout
    lateinit var progressText: TextView

    @SuppressLint("SetTextI18n")
    private fun changePassword(password: String) {
        progressText.text = "Confirming code"
        show()
        val request = object : StringRequest(
            Request.Method.POST,
            Res.CHANGE_PASSWORD,
            Response.Listener {

                hide()
                // Only a body wrapped in square brackets is parsed. Anything else, including an
                // empty body, falls through to the connection snackbar.
                if (it.startsWith("[") && it.endsWith("]")) {
                    try {
                        val jsonArray = JSONArray(it)
                        // Only the first object is read. An empty array makes getJSONObject(0)
                        // throw JSONException, which the catch below handles.
                        if (jsonArray.getJSONObject(0).getString("response") == "success") {
                            val snackbar: Snackbar = Snackbar.make(
                                findViewById(R.id.parent),
                                "Your password has been updated successfully",
                                Snackbar.LENGTH_LONG
                            )
                            // The action starts LoginActivity and finishes this screen, so Back
                            // does not return to the password form.
                            snackbar.setAction("Login", object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    startActivity(Intent(applicationContext, LoginActivity::class.java))
                                    finish()
                                }

                            })
                            snackbar.show()
                        } else {
                            // Any response other than "success" shows the server's message text. A
                            // missing "message" key throws and is handled by the catch.
                            Snackbar.make(
                                findViewById(R.id.parent), jsonArray.getJSONObject(0).getString("message"),
                                Snackbar.LENGTH_LONG
                            ).show()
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
                Snackbar.make(
                    findViewById(R.id.parent), "Please check your internet connection",
                    Snackbar.LENGTH_LONG
                ).show()
                hide()

            }) {

            // Volley calls this while building the form body, so the email is read from Shared at
            // send time. The !! throws if no confirmation email is stored.
            override fun getParams(): MutableMap<String, String>? {

                val params = HashMap<String, String>()
                params.put("action", "update")
                params.put("pass1", password)
                params.put("email", Shared(applicationContext).confirmEmail!!)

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
        setContentView(R.layout.activity_change_password)
        pass1 = findViewById(R.id.pass1)
        pass2 = findViewById(R.id.pass2)
        progress = findViewById(R.id.progress)
        parent = findViewById(R.id.content)
        progressText = progress.findViewById(R.id.note)


        val submit = findViewById<Button>(R.id.submit)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setTitle("Change password")

        toolbar.setNavigationOnClickListener {
            finish()
        }



        submit.setOnClickListener {
            // If either field is empty the handler stops here, and the error is shown only on
            // pass1.
            if (TextUtils.isEmpty(pass1.text) || TextUtils.isEmpty(pass2.text)) {
                pass1.error = "Provide a valid password"
                return@setOnClickListener
            }

            // The passwords are compared as strings. For example, "abc1" and "abc2" are both
            // non-empty but unequal, so the toast is shown and nothing is sent.
            if (pass1.text.toString() != pass2.text.toString()) {
                Toast.makeText(
                    this,
                    "Passwords don't match, both passwords should be the same", Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }

            // This line is reached only when both fields match, so sending pass1 alone covers
            // both.
            changePassword(pass1.text.toString())
        }
    }
}
