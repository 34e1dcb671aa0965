/*
 * Drives the register, login, forgot-password and change-password screens under Robolectric
 * against the NotebookServer that OnlineHost starts, then checks what the screens write into
 * Shared and which screen each opens next. Helpers fill fields, click, and then call awaitMain,
 * because the server's replies are handled on the main looper. Each test builds its own account
 * from a nanoTime email, so tests do not collide on the one server data folder they share. Reset
 * tests read the six-digit code from the server's outbox.txt. One test changes the code lifetime
 * through a system property and clears it in a finally block, so later tests see the normal
 * lifetime.
 */
package com.rensarix.notebook

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.rensarix.notebook.links.Res
import com.rensarix.notebook.shared.Shared
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Register, log in and reset password against the stand-in server in stubs/ (OnlineHost). */
@RunWith(RobolectricTestRunner::class)
class OnlineAccountTest {
    /**
     * A getter, so each use constructs a new Shared over the application rather than holding one
     * instance across tests.
     */
    private val shared get() = Shared(RuntimeEnvironment.getApplication())

    /**
     * nanoTime keeps emails distinct within a run, so registration reaches the taken-email answer
     * only when a test reuses an address on purpose.
     */
    private fun newEmail() = "user${System.nanoTime()}@example.com"
    /**
     * Null while no snackbar is shown, and that null is what the awaitMain conditions poll on.
     */
    private fun snack(a: Activity) = a.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()
    /**
     * Peek leaves the start queued, so a wait loop and a later assertion both see the same screen;
     * it returns null until the activity has started another.
     */
    private fun started(a: Activity) = shadowOf(a).peekNextStartedActivity()?.component?.className
    /**
     * Each pair is a view id and its new text; fields that are not named keep their old text.
     */
    private fun type(a: Activity, vararg fields: Pair<Int, String>) = fields.forEach { a.findViewById<EditText>(it.first).setText(it.second) }
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /** Registers on the Register screen, waits for the QR dialog, then signs out as Home's Logout does. */
    private fun registered(email: String, password: String): String {
        // Launches Register with a valid email and password so the server accepts the account.
        val register = launch(RegisterActivity::class.java)
        type(register, R.id.email to email, R.id.password to password)
        click(register, R.id.submit)
        // The QR dialog is shown only after the server accepts the registration, so its showing
        // marks that the reply has arrived.
        awaitMain("registration") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The !! fails the test at once if registration stored no id.
        val id = shared.userId!!
        // Clearing the id, notebook name and username leaves the next screen signed out, so login
        // tests start with no user.
        shared.userId = null
        shared.notebookName = null
        shared.setUsername(null)
        return id
    }

    /**
     * Opens Login with the host's list of started screens emptied: the host keeps one list for all
     * screens, so a screen an earlier step opened would end the wait below before the reply came.
     */
    private fun loginScreen() = launch(LoginActivity::class.java).also { while (shadowOf(it).nextStartedActivity != null) Unit }

    private fun login(email: String, password: String): LoginActivity {
        // loginScreen has emptied the started list, so an activity queued earlier cannot end the
        // wait below.
        val login = loginScreen()
        type(login, R.id.email to email, R.id.password to password)
        click(login, R.id.submit)
        // Done either when another screen starts, which means success, or when a snackbar shows,
        // which means a refusal.
        awaitMain("login") { started(login) != null || snack(login) != null }
        return login
    }

    private fun scanLogin(id: String): LoginActivity {
        val login = loginScreen()
        // The scanned button starts a scanner activity for a result.
        click(login, R.id.scanned)
        // Takes that scanner intent off the queue so it can be answered.
        val scanner = shadowOf(login).nextStartedActivity
        // Answers with RESULT_OK and the id under SCAN_RESULT, the same way a barcode scanner
        // returns its reading.
        shadowOf(login).receiveResult(scanner, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", id))
        awaitMain("login by id") { started(login) != null || snack(login) != null }
        return login
    }

    /** Forgot Password with [email]; returns the Confirmation screen it opens. */
    private fun requestCode(email: String): Activity {
        val forgot = launch(ForgotAccountActivity::class.java)
        type(forgot, R.id.email to email)
        click(forgot, R.id.submit)
        // Waits only for a new screen, so a refusal shown as a snackbar would time out here.
        awaitMain("the code request") { started(forgot) != null }
        assertEquals(ConfirmationActivity::class.java.name, started(forgot))
        return follow(forgot)
    }

    /** The last code mailed to [email], read from the stand-in's outbox. */
    private fun mailedCode(email: String) = Regex("To: ${Regex.escape(email)}\n.*\n.*: (\\d{6})")
        .findAll(File(serverData(), "outbox.txt").readText()).last().groupValues[1]

    private fun enterCode(confirm: Activity, code: String) {
        // The code goes into the view with id email on the Confirmation screen, and no submit is
        // clicked, so setting the text must start the check by itself.
        confirm.findViewById<EditText>(R.id.email).setText(code)
        // Ends either on the next screen, which means the code was accepted, or on a snackbar,
        // which means it was refused.
        awaitMain("the code check") { started(confirm) != null || snack(confirm) != null }
    }

    @Test
    fun registerStoresTheIdAndSavesItsQrCode() {
        val email = newEmail()
        val register = launch(RegisterActivity::class.java)
        type(register, R.id.email to email, R.id.password to "secret")
        click(register, R.id.submit)
        awaitMain("registration") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The !! and isNotEmpty together require a stored, non-blank id.
        assertTrue(shared.userId!!.isNotEmpty())
        assertEquals(email, shared.userUsername)

        // The dialog holds the QR image of the new id in its code ImageView.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(dialog.findViewById<ImageView>(R.id.code).drawable)
        // The positive button saves the QR image under Res.Storage.HOME and starts Sync; idle runs
        // that work before the file length is checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(File(Res.Storage.HOME, "qr_image.png").length() > 0)
        assertEquals(SyncActivity::class.java.name, started(register))
    }

    @Test
    fun registerRefusesBadFieldsAndATakenEmail() {
        val email = newEmail()
        // Registers this email first, so the third submit below meets the taken-email answer.
        registered(email, "secret")
        val register = launch(RegisterActivity::class.java)
        type(register, R.id.email to "not-an-email", R.id.password to "secret")
        click(register, R.id.submit)
        // The field checks set the EditText error before any request is made, so no wait is needed
        // here.
        assertEquals("Please provide a valid email address", register.findViewById<EditText>(R.id.email).error.toString())
        type(register, R.id.email to email, R.id.password to "")
        click(register, R.id.submit)
        assertEquals("Provide a valid password", register.findViewById<EditText>(R.id.password).error.toString())

        // Only the password changes; the email field still holds the registered address.
        type(register, R.id.password to "other")
        click(register, R.id.submit)
        awaitMain("the taken email") { snack(register) != null }
        assertEquals("This email address is already registered", snack(register))
        // A refused registration leaves no user id behind.
        assertNull(shared.userId)
        // The snackbar's action leads to Login.
        click(register, R.id.snackbar_action)
        assertEquals(LoginActivity::class.java.name, started(register))
    }

    @Test
    fun loginByEmailOpensSyncAndByScannedIdOpensBackup() {
        val email = newEmail()
        val id = registered(email, "secret")
        // Login by email and password leads to Sync and stores both the id and the email.
        assertEquals(SyncActivity::class.java.name, started(login(email, "secret")))
        assertEquals(id, shared.userId)
        assertEquals(email, shared.userUsername)

        // The id is cleared, so the assertions below show that scanLogin sets it again from the
        // server's answer.
        shared.userId = null
        // Login by a scanned id leads to OnlineBackup instead of Sync.
        assertEquals(OnlineBackupActivity::class.java.name, started(scanLogin(id)))
        assertEquals(id, shared.userId)
        assertEquals(email, shared.userUsername)
    }

    @Test
    fun loginTellsUnknownEmailWrongPasswordAndUnknownId() {
        val email = newEmail()
        registered(email, "secret")
        // A fresh nanoTime email has never been registered.
        val unknown = login(newEmail(), "secret")
        assertEquals("The Email address you provided is not registered", snack(unknown))
        val wrong = login(email, "wrong")
        assertEquals("You provide wrong password", snack(wrong))
        // A wrong password also makes the forgot link visible.
        assertEquals(View.VISIBLE, wrong.findViewById<View>(R.id.forgot).visibility)
        // An id the server does not know is refused, and no id is stored.
        assertEquals("The accountID provided is invalid", snack(scanLogin("nobody")))
        assertNull(shared.userId)
    }

    @Test
    fun resetPasswordWithTheMailedCodeThenLoginWithTheNewOne() {
        val email = newEmail()
        registered(email, "old")
        val confirm = requestCode(email)
        // Enters the last code the server mailed to this address.
        enterCode(confirm, mailedCode(email))
        assertEquals(ChangePasswordActivity::class.java.name, started(confirm))
        // The Change Password screen that the accepted code opened.
        val change = follow(confirm)
        type(change, R.id.pass1 to "new", R.id.pass2 to "new")
        click(change, R.id.submit)
        awaitMain("the password change") { snack(change) != null }
        assertEquals("Your password has been updated successfully", snack(change))

        // After the change the old password is refused, and the new one leads to Sync.
        assertEquals("You provide wrong password", snack(login(email, "old")))
        assertEquals(SyncActivity::class.java.name, started(login(email, "new")))
    }

    @Test
    fun resetRefusesAWrongCodeAndAnExpiredOne() {
        val email = newEmail()
        registered(email, "old")
        val confirm = requestCode(email)
        val code = mailedCode(email)
        // Adds one and wraps at 1_000_000, then pads back to six digits, so the entered code
        // always differs from the mailed one; 999999 becomes 000000, and 000123 becomes 000124.
        enterCode(confirm, ((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0'))
        assertEquals("Invalid code", snack(confirm))
        // A rejected code also empties the field.
        assertEquals("", confirm.findViewById<EditText>(R.id.email).text.toString())

        // With a zero-second lifetime the same correct code is expected to be answered as expired.
        System.setProperty("notebook.server.codeSeconds", "0")
        val again = try {
            // A fresh Confirmation screen re-checks the valid code inside the try, so the property
            // is still set while the reply comes back.
            launch(ConfirmationActivity::class.java).also { enterCode(it, code) }
        } finally {
            System.clearProperty("notebook.server.codeSeconds")
        }
        assertEquals("This code is expired", snack(again))
        // The action on the expired message leads back to Forgot Password.
        click(again, R.id.snackbar_action)
        assertEquals(ForgotAccountActivity::class.java.name, started(again))
    }

    @Test
    fun registerTellsWhenTheQrCodeCannotBeSaved() {
        // deleteRecursively first removes any QR file an earlier test saved, and the folder then
        // makes writing the PNG fail.
        val qr = File(Res.Storage.HOME, "qr_image.png").apply { deleteRecursively(); mkdirs() } // a folder where the file goes
        try {
            val register = launch(RegisterActivity::class.java)
            type(register, R.id.email to newEmail(), R.id.password to "secret")
            click(register, R.id.submit)
            awaitMain("registration") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            // Tapping the positive button attempts the save that the folder blocks.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals("The code could not be saved", snack(register))
        } finally {
            // Removes the empty folder so later registrations can write the file again.
            qr.delete()
        }
    }

    @Test
    fun changePasswordTellsWhyTheServerRefused() {
        val email = newEmail()
        registered(email, "old")
        // Nothing was confirmed on the server, so it refuses the change.
        shared.confirmEmail = email // as Forgot Password stores it, but no code was confirmed
        val change = launch(ChangePasswordActivity::class.java)
        type(change, R.id.pass1 to "new", R.id.pass2 to "new")
        click(change, R.id.submit)
        // No screen starts on a refusal, so the progress view returning to GONE marks the reply.
        awaitMain("the password change") { change.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertEquals("Confirm the code first", snack(change))
    }
}
