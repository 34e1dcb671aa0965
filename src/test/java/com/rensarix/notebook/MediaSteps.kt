package com.rensarix.notebook

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.appcompat.widget.Toolbar
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A user's steps shared by the voice, image and PDF tests. */
object MediaSteps {
    /** Opens Home from the launcher as a user does (no PIN stored). */
    fun home(): HomeMainActivity = follow(launch(LockActivity::class.java)) as HomeMainActivity

    /** The user taps Allow on the screen's last permission request (Deny for [refused]); the host returns the answers as a result. */
    fun allow(activity: Activity, refused: String? = null) {
        // The names come from the last request only.
        val names = shadowOf(activity).lastRequestedPermission.requestedPermissions
        // Granting in the shadow app makes later permission checks pass. The refused one stays
        // ungranted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*names.filter { it != refused }.toTypedArray())
        // Other started activities are skipped. If no request is found, first() throws once the
        // sequence hits null.
        val asked = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
        // The names and per-name results go back as the extras of the permission request result.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { if (names[it] == refused) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED }))
        idle()
    }

    /** Taps a toolbar menu item. */
    fun menu(activity: Activity, id: Int) {
        // Idling first lets the toolbar's menu be built before the item is looked up.
        idle()
        activity.onOptionsItemSelected(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id))
        idle()
    }
}
