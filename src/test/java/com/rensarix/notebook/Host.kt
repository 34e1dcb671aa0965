package com.rensarix.notebook

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The host's part in tests: starting activities as Android does, and reading the screen. */
fun <T : Activity> launch(type: Class<T>, intent: android.content.Intent? = null): T {
    // setup() runs create, start, resume and the rest, as the system would.
    val activity = Robolectric.buildActivity(type, intent).setup().get()
    // Runs main-looper tasks the activity posted while starting.
    idle()
    return activity
}

/** Starts the activity that [from] asked for last, with its intent. */
@Suppress("UNCHECKED_CAST")
fun follow(from: Activity): Activity {
    // Reading the intent removes it, so each call follows the next started activity.
    val intent = shadowOf(from).nextStartedActivity
    assertNotNull("no activity was started", intent)
    return launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The texts of the shown TextViews (buttons included), in tree order. */
fun texts(view: View): List<String> = when {
    // A hidden group hides all its children, and INVISIBLE counts as hidden too.
    view.visibility != View.VISIBLE -> emptyList()
    // Tested before ViewGroup because Button is a TextView.
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
