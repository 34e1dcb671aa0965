/*
 * Lets the user create, change or remove the unlock pin. refresh asks Shared for the stored code
 * and sets the main button's label and the delete button's visibility to match. It runs in
 * onCreate, after a delete and in onResume, so the screen also updates when the user comes back
 * from SetCodeActivity.
 */
package com.rensarix.notebook

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.rensarix.notebook.shared.Shared

class SetLocksActivity : AppCompatActivity() {

    lateinit var create: Button
    lateinit var delete: Button
    lateinit var shared: Shared

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_locks)

        val toolbar: Toolbar = findViewById(R.id.toolbar)

        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        assert(actionBar != null)
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeButtonEnabled(true)
        actionBar.title = "Security"

        toolbar.setNavigationOnClickListener { onBackPressed() }

        // A custom status bar color only shows once translucent status is cleared and the window
        // draws the system bar backgrounds, so these flags are set before the color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.colorGrey)
        }

        shared = Shared(this)
        create = findViewById(R.id.submit)
        delete = findViewById(R.id.delete)

        refresh()

        create.setOnClickListener {
            startActivity(Intent(applicationContext, SetCodeActivity::class.java))
        }

        delete.setOnClickListener {
            // Passing null to saveToPref is the delete path; refresh then reads getCode again to
            // update the buttons.
            shared.saveToPref(applicationContext, null)
            refresh()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun refresh() {
        if (shared.getCode(this) == null) {
            create.text = "Create new unlock pin"
            delete.visibility = View.GONE
        } else {
            create.text = "Change unlock pin"
            delete.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }
}
