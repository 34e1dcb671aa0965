/*
 * Offers two buttons that lead to other screens. The online button needs the write storage
 * permission: when it is granted, the button opens LoginActivity and closes this screen; otherwise
 * it requests the permission with code 10, and the result handler opens LoginActivity once it is
 * granted. The offline button opens OnlineRetrieveActivity without any check. A denied request
 * leaves the user on this screen.
 */
package com.rensarix.notebook

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class BackupAtActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup_at)
        val online : Button = findViewById(R.id.online)
        val offline : Button = findViewById(R.id.offline)
        online.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                if (ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
                ) {
                    startActivity(Intent(applicationContext, LoginActivity::class.java))
                    // Finishing removes this screen from the back stack, so pressing back in the
                    // next screen does not return here.
                    finish()
                } else {
                    // ActivityCompat makes the request on any API level, and the answer arrives in
                    // onRequestPermissionsResult with the same code.
                    ActivityCompat.requestPermissions(
                        this@BackupAtActivity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        10
                    )
                }
            }
        })
        offline.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                startActivity(Intent(applicationContext, OnlineRetrieveActivity::class.java))
                finish()
            }
        })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            10 -> {
                // Only one permission is requested, so the first result decides.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivity(Intent(applicationContext, LoginActivity::class.java))
                    finish()
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
