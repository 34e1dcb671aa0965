/*
 * Builds the settings screen from values stored in Shared and writes each change back at once. The
 * up arrow goes back, the privacy row opens a web page through ACTION_VIEW, and the password row
 * opens SetLocksActivity. Each control gets its stored value before its listener is attached.
 */
package com.rensarix.notebook

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.rensarix.notebook.shared.Shared

class SettingsActivity : AppCompatActivity() {

    @SuppressLint("DefaultLocale")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val privacy = findViewById<TextView>(R.id.privacy)

        val shared = Shared(this)
        val lines = findViewById<Switch>(R.id.lines)
        val test = findViewById<TextView>(R.id.test)
        val seekbar = findViewById<SeekBar>(R.id.seekbar)
        setSupportActionBar(toolbar)
        // supportActionBar is non-null here only because setSupportActionBar ran just above;
        // moving that call below would make these !! throw.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.title = "Settings"
        toolbar.setNavigationOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        privacy.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val i = Intent(Intent.ACTION_VIEW,
                    Uri.parse ("https://notebook-site.example/my-notebook-pro/"))
                startActivity(i)
            }
        })

        // Set before the listener is attached, so restoring the stored value doesn't write it
        // straight back.
        lines.isChecked = shared.isLineEnabled

        lines.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
                shared.setLinesEnabled(isChecked)
            }

        })

        findViewById<View>(R.id.password).setOnClickListener {
            val i = Intent(applicationContext, SetLocksActivity::class.java)
            startActivity(i)
        }


        val textSize: Int = shared.textSize
        // The slider spans 12 to 30 on API 26 and up; older versions have no min setter, so there
        // it starts at 0.
        seekbar.max = 30
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            seekbar.min = 12
        }
        // TextView.setTextSize(float) takes sp units, matching the label: a stored 18 gives 18sp
        // text labelled "18sp".
        test.textSize = textSize.toFloat()
        test.text = String.format("%dsp", textSize)
        // Set before the listener below exists, so this doesn't fire onProgressChanged and rewrite
        // the stored size.
        seekbar.progress = textSize


        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            @SuppressLint("DefaultLocale")
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // fromUser is not checked, so every progress change updates the preview and is
                // saved at each step, not only on release.
                test.textSize = progress.toFloat()
                test.text = String.format("%dsp", progress)
                shared.textSize = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })




    }


}
