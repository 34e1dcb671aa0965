package com.rensarix.notebook.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog

object AppRater {
    private const val PREF_FILE = "app_rater"
    private const val LAUNCHES_UNTIL_PROMPT = 5

    /**
     * Counts launches and, from the fifth on, asks the user to rate the app. "Rate" and "No,
     * thanks" are remembered so it never asks again; "Later" starts the count over.
     */
    fun askRate(activity: Activity) {
        val prefs = activity.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        if (prefs.getBoolean("answered", false)) return

        // The count is saved before the threshold check, so every launch counts, including those
        // that show no dialog.
        val launches = prefs.getInt("launches", 0) + 1
        prefs.edit().putInt("launches", launches).apply()
        // Launches 1 to 4 return here. From the fifth on, each launch prompts until a button is
        // pressed.
        if (launches < LAUNCHES_UNTIL_PROMPT) return

        // Closing the dialog without pressing a button keeps the count, so the next launch asks
        // again.
        AlertDialog.Builder(activity)
            .setTitle("Rate this app")
            .setMessage("If you enjoy using the notebook, please take a moment to rate it.")
            .setPositiveButton("Rate") { _, _ ->
                prefs.edit().putBoolean("answered", true).apply()
                // The web store page opens when no app handles market:// links.
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
                } catch (e: ActivityNotFoundException) {
                    // Only reached when nothing handles the market link.
                    activity.startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + activity.packageName)))
                }
            }
            .setNeutralButton("Later") { _, _ -> prefs.edit().putInt("launches", 0).apply() }
            .setNegativeButton("No, thanks") { _, _ -> prefs.edit().putBoolean("answered", true).apply() }
            .show()
    }
}
