/*
 * Collects an email address and POSTs it with Volley to Res.REQUEST_CODE to request a
 * password-reset code. While the request is pending, show() swaps the form for a progress view,
 * and both the success and error listeners call hide() first. A success reply must be a JSON array
 * whose first object has "response" set to "success" or "fail". On success the email is saved to
 * Shared.confirmEmail and ConfirmationActivity opens. Otherwise a Snackbar shows the server's
 * message or a connection problem.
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
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.rensarix.notebook.links.Res
import com.rensarix.notebook.shared.Shared
import org.json.JSONArray
import org.json.JSONException

class ForgotAccountActivity : AppCompatActivity() {

    /**
     * The progress layout contains the TextView (R.id.note) whose status text is set before each
     * request.
     */
    var progress : View? = null
    var email : TextInputEditText? = null
    var progressText : TextView? = null
    /**
     * The form container (R.id.content), which is separate from the R.id.parent view that anchors
     * the Snackbars.
     */
    var parent : LinearLayout? = null

    /**
     * Shows the form and hides the progress view; show() does the reverse, so exactly one of the
     * two is visible.
     */
    private fun hide(){
        progress!!.visibility = View.GONE
        parent!!.visibility = View.VISIBLE
    }

    private fun show(){
        progress!!.visibility = View.VISIBLE
        parent!!.visibility = View.GONE
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_account)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val submit = findViewById<Button>(R.id.submit)
        progress = findViewById(R.id.progress)
        parent = findViewById(R.id.content)
        progressText = progress!!.findViewById(R.id.note)

        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeButtonEnabled(true)
        actionBar.title = "Forgot Password"

        toolbar.setNavigationOnClickListener {
            finish()
        }

        email = findViewById(R.id.email)

        submit.setOnClickListener{

            progressText!!.text = "Requesting confirmation code"

            show()

            // Only an empty field is rejected, right after show(), so the progress view never
            // appears; text such as spaces is still sent.
            if (TextUtils.isEmpty(email!!.text)){
                hide()
                email!!.error = "Provide valid Email address"
            } else{

                // The anonymous subclass exists so that getParams can supply the email, which
                // Volley sends as a form-encoded POST body.
                val request = object : StringRequest(Method.POST, Res.REQUEST_CODE, Response.Listener<String>{ response ->

                    hide()

                    // A quick shape check before parsing: a body not wrapped in [ and ], such as a
                    // bare JSON object or an HTML page, gets the connection message.
                    if (response.startsWith("[") && response.endsWith("]")){

                        try {

                            val array = JSONArray(response)
                            // Only the first array element is read; a missing key throws
                            // JSONException and lands in the catch below.
                            val result = array.getJSONObject(0).getString("response")
                            // A result other than "success" or "fail" shows no message and leaves
                            // the form visible.
                            if (result == "success"){

                                val shared = Shared(applicationContext)
                                // Saved before ConfirmationActivity is started, so the value is
                                // already in Shared when that screen opens.
                                shared.confirmEmail = email!!.text.toString()

                                val parent : View = findViewById(R.id.parent)
                                val snackbar = Snackbar.make(parent,"An email has been sent to you with instructions on how to reset your password.",Snackbar.LENGTH_LONG)
                                snackbar.show()

                                startActivity(Intent(applicationContext, ConfirmationActivity::class.java))
                                finish()

                            } else if (result == "fail"){

                                // A "fail" object without a "message" key throws and is reported
                                // as a connection problem.
                                val message = array.getJSONObject(0).getString("message")
                                val parent : View = findViewById(R.id.parent)
                                val snackbar = Snackbar.make(parent,message,Snackbar.LENGTH_LONG)
                                snackbar.show()
                            }

                        } catch (e : JSONException){
                            // A malformed JSON body is logged and reported as a connection problem.
                            e.printStackTrace()
                            val parent : View = findViewById(R.id.parent)
                            val snackbar = Snackbar.make(parent,"Please check internet connection",Snackbar.LENGTH_LONG)
                            snackbar.show()
                        }

                    } else{
                        val parent : View = findViewById(R.id.parent)
                        val snackbar = Snackbar.make(parent,"Please check internet connection",Snackbar.LENGTH_LONG)
                        snackbar.show()
                    }

                }, Response.ErrorListener {

                    // Runs for any Volley error, for example a timeout, no network or an HTTP
                    // error status, all of which get the same message.
                    hide()

                    val parent : View = findViewById(R.id.parent)
                    val snackbar = Snackbar.make(parent,"Please check your internet connection",Snackbar.LENGTH_LONG)
                    snackbar.show()
                }){

                    override fun getParams(): MutableMap<String, String> {

                        val parameters : HashMap<String,String> = HashMap()
                        // The template turns the field's Editable into a String at the moment
                        // Volley builds the request body.
                        parameters["email"] = "${email!!.text}"

                        return parameters

                    }
                }

                // A new request queue is created on every submit and its threads stop once the
                // request is done; Volley.newRequestQueue already starts it, so start() here has no
                // further effect.
                val requestQueue : RequestQueue = Volley.newRequestQueue(applicationContext)
                // Stops the queue once this one request has finished, whether it succeeded or
                // failed.
                requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
                requestQueue.add(request)
                requestQueue.start()

            }
        }
    }


}
