/*
 * Exercises sync, backup, retrieve, profile and the home header against the NotebookServer that
 * OnlineHost starts. The test seeds server data with direct form POSTs, the way another device
 * would send it, and seeds local notes through UserDatabase. Assertions read the local notes
 * table, files under the Res.Storage folders and the server's data folder, as well as the toasts,
 * snackbars and QR images the screens show. Failure paths switch the server to 503 answers through
 * the notebook.server.down property inside whileServerFails, whose finally block clears it again.
 * Native graphics mode gives bitmaps real pixels, so colours and QR codes can be read back.
 */
package com.rensarix.notebook

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.rensarix.notebook.database.UserDatabase
import com.theartofdev.edmodo.cropper.CropImageActivity
import com.rensarix.notebook.links.Res
import com.rensarix.notebook.shared.Shared
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64

/** Sync, back up, retrieve, profile and the home header against the stand-in server in stubs/ (OnlineHost). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OnlineNotesTest {
    /**
     * Getters, so every use gets a new Application lookup, Shared or UserDatabase.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val shared get() = Shared(app)
    private val db get() = UserDatabase(app)

    /**
     * Peeks without removing, so a wait and an assertion see the same started screen.
     */
    private fun started(a: Activity) = shadowOf(a).peekNextStartedActivity()?.component?.className
    private fun snack(a: Activity) = a.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()
    /**
     * Granting storage and camera up front keeps permission prompts out of the tests that are not
     * about them.
     */
    private fun grantStorage() = shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)

    /** What another device (or the user's earlier phone) sent: a form POST to the stand-in. */
    private fun post(endpoint: String, vararg fields: Pair<String, String>): JSONObject {
        // Opens a plain HTTP connection straight to the endpoint, without going through the app.
        val c = URL(endpoint).openConnection() as HttpURLConnection
        // doOutput makes the request a POST that carries a body.
        c.doOutput = true
        // Sends fields as key=value pairs joined by &, with each value URL-encoded as UTF-8 and
        // each key sent as given.
        c.outputStream.use { out -> out.write(fields.joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }.toByteArray()) }
        // The server answers with a JSON array whose first object carries the result;
        // getJSONObject(0) throws if the array is empty.
        return JSONArray(c.inputStream.reader().readText()).getJSONObject(0)
    }

    /** A new account on the server; returns its email and user id. */
    private fun account(): Pair<String, String> {
        val email = "user${System.nanoTime()}@example.com"
        // getString throws when the reply has no user_id, which fails the test during setup.
        return email to post(Res.REGISTER, "email" to email, "password" to "secret").getString("user_id")
    }

    /** Signed in as Login does (the login screens are OnlineAccountTest's). */
    private fun signIn(): String {
        val (email, id) = account()
        // Writes the same Shared values that a login writes, without going through the screens.
        shared.userId = id
        shared.setUsername(email)
        grantStorage()
        return id
    }

    /**
     * A solid-colour PNG, 8 by 8 unless sizes are given; PNG is lossless, so a pixel read back
     * equals the colour given.
     */
    private fun png(color: Int, w: Int = 8, h: Int = 8): ByteArray = ByteArrayOutputStream().also {
        // eraseColor fills every pixel, so any pixel can be checked.
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * message_id joins the user id and the time; id abc and time 1000 give abc_1000.
     */
    private fun textNote(id: String, time: Long, title: String, message: String) = post(Res.BACKUP, "user_id" to id,
        "message_id" to "${id}_$time", "time" to "$time", "key" to "0", "fav" to "0", "title" to title, "message" to message)

    /**
     * The picture goes in pic as Base64 PNG bytes; name is the file name under which the picture
     * is stored.
     */
    private fun imageNote(id: String, time: Long, name: String, message: String, color: Int) = post(Res.BACKUP_IMAGES,
        "user_id" to id, "message_id" to "${id}_$time", "time" to "$time", "key" to "2", "fav" to "1", "name" to name,
        "message" to message, "pic" to Base64.getEncoder().encodeToString(png(color)))

    /** Local notes as (time, type, title, body, status), oldest first. */
    private fun localNotes() = db.notes!!.use { c ->
        generateSequence { if (c.moveToNext()) c else null }.map {
            // Each note becomes a five-item list, so tests compare whole notes in one
            // assertEquals; sorting by time makes the result independent of the cursor's order.
            listOf(it.getLong(it.getColumnIndexOrThrow("time")), it.getInt(it.getColumnIndexOrThrow("type")),
                it.getString(it.getColumnIndexOrThrow("title")), it.getString(it.getColumnIndexOrThrow("body")),
                it.getInt(it.getColumnIndexOrThrow("status")))
        }.toList().sortedBy { it[0] as Long }
    }

    /**
     * Reads only the top-left pixel, which is enough for the solid images that png makes;
     * decodeFile gives null for a missing or unreadable file, and getPixel then throws.
     */
    private fun pixel(file: File) = BitmapFactory.decodeFile(file.path).getPixel(0, 0)

    /** The row of [list] that shows [text]. */
    private fun row(list: RecyclerView, text: String) = (0 until list.childCount).map { list.getChildAt(it) }.first { text in texts(it) }

    /** The retrieve screen's rows, each as the texts it shows, once the server has answered. */
    private fun rows(retrieve: Activity, count: Int): List<List<String>> {
        // The retrieve screen's list, whose children are the laid-out rows.
        val list = retrieve.findViewById<RecyclerView>(R.id.recycler_view)
        // Waits until exactly count rows are laid out; any other final count times out.
        awaitMain("the online notes") { list.childCount == count }
        // Reads each row's texts by position once the count matches.
        return (0 until count).map { texts(list.getChildAt(it)) }
    }

    /** Long-presses the row showing [text] and picks [item] in its sheet. */
    private fun sheet(retrieve: Activity, text: String, item: Int) {
        // The long press shows a BottomSheetDialog.
        row(retrieve.findViewById(R.id.recycler_view), text).performLongClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<NavigationView>(R.id.nav)!!.menu.performIdentifierAction(item, 0)
        // The menu item is fired directly on its NavigationView, and idle then runs what it
        // posted.
        idle()
    }

    /** The text a QR code image holds. */
    private fun qr(image: ImageView): String {
        // Copies the pixels into an int array, the form that ZXing's RGBLuminanceSource takes.
        val b = (image.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        // decode throws when it finds no code, which fails the test.
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, pixels)))).text
    }

    /** Taps the profile picture and picks [choice] in the dialog it shows. */
    private fun picture(profile: Activity, choice: Int) {
        // Tapping the picture shows an AlertDialog with a list; below, item 0 starts choosing a
        // picture and item 1 asks to remove it.
        profile.findViewById<View>(R.id.icon).performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The click goes through the list's performItemClick, with a row view built by its
        // adapter.
        list.performItemClick(list.adapter.getView(choice, null, list), choice, 0)
        idle()
    }

    /** The next toast's text. */
    private fun toast(what: String): String? {
        // Waits until some toast has been shown.
        awaitMain(what) { ShadowToast.getTextOfLatestToast() != null }
        // Resets after reading, so the next call waits for a newer toast instead of returning this
        // one again.
        return ShadowToast.getTextOfLatestToast().also { ShadowToast.reset() }
    }

    @Test
    fun syncAfterLoginAddsTheServersNewNotesAndImagesThenOpensHome() {
        val (email, id) = account()
        // The server holds three notes, and one of them, Kept at time 1000, is also stored
        // locally.
        textNote(id, 1000, "Kept", "already here")
        textNote(id, 3000, "Shopping", "milk")
        imageNote(id, 2000, "beach.png", "the /*beach*/", Color.BLUE)
        // Kept is on both sides, so sync must not add it twice; its local status stays 0, while
        // the two notes it brings in arrive with status 1.
        db.addText("Kept", "already here", 1000)
        grantStorage()

        // Login by email leads to Sync, which runs straight after it.
        val login = launch(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.email).setText(email)
        login.findViewById<EditText>(R.id.password).setText("secret")
        login.findViewById<View>(R.id.submit).performClick()
        awaitMain("login") { started(login) != null }
        // The Sync screen that the login started.
        val sync = follow(login)
        // Sync starts Home once it has finished.
        awaitMain("the sync") { started(sync) != null }
        assertEquals(HomeMainActivity::class.java.name, started(sync))

        // The image note arrives with type 2 and the title "title", and its picture is saved under
        // DONOTDELETE by its name.
        assertEquals(listOf(listOf(1000L, 0, "Kept", "already here", 0), listOf(2000L, 2, "title", "the /*beach*/", 1),
            listOf(3000L, 0, "Shopping", "milk", 1)), localNotes())
        assertEquals(Color.BLUE, pixel(File(Res.Storage.DONOTDELETE, "beach.png")))
    }

    @Test
    fun backupFromHomeSendsNewThenEditedNotesAndShowsTheQrOfTheId() {
        val (_, id) = account()
        grantStorage()
        db.addText("Plan", "step one", 1000)
        // The image note points at a green PNG in filesDir.
        db.addImage(File(app.filesDir, "sea.png").apply { writeBytes(png(Color.GREEN)) }.path, 2000, "the sea")
        val home = launch(HomeMainActivity::class.java)
        // Home's list has a Backup row, whose parent view takes the tap.
        row(home.findViewById(R.id.recycler_view), "Backup").findViewById<View>(R.id.parent).performClick()
        val at = follow(home)
        at.findViewById<View>(R.id.online).performClick()
        val login = follow(at)
        // Login by scanned id leads to OnlineBackup.
        login.findViewById<View>(R.id.scanned).performClick()
        shadowOf(login).receiveResult(shadowOf(login).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", id))
        awaitMain("login by id") { started(login) != null }
        val backup = follow(login)

        val note = backup.findViewById<TextView>(R.id.note)
        // Both notes are counted; turning images off counts only the text note, and turning them
        // back on counts both again.
        assertEquals("You are about to save 2 notes", note.text.toString())
        backup.findViewById<View>(R.id.images_enabled).performClick()
        assertEquals("You are about to save 1 notes", note.text.toString())
        backup.findViewById<View>(R.id.images_enabled).performClick()
        backup.findViewById<View>(R.id.backup).performClick()
        awaitMain("the backup") { snack(backup) != null }
        assertEquals("Notes are saved Successfully", snack(backup))
        // After a full backup the screen shows its empty message, and both notes carry status 1.
        assertTrue("There is nothing to backup" in texts(backup.window.decorView))
        assertEquals(listOf(1, 1), localNotes().map { it[4] })
        // The server keeps each user's images under backup/images in a folder named by the id.
        assertEquals(Color.GREEN, pixel(File(serverData(), "backup/images/$id/sea.png")))

        // Editing both notes makes them count as unsent again, as the count of 2 below shows.
        db.updateText("1", "Plan", "step two")
        db.updateImage("2", "the blue sea", File(app.filesDir, "sea2.png").apply { writeBytes(png(Color.BLUE)) }.path)
        val again = launch(OnlineBackupActivity::class.java)
        assertEquals("You are about to save 2 notes", again.findViewById<TextView>(R.id.note).text.toString())
        again.findViewById<View>(R.id.backup).performClick()
        awaitMain("the sync") { snack(again) != null }
        assertEquals("Notes are saved Successfully", snack(again))
        assertEquals(listOf(1, 1), localNotes().map { it[4] })
        assertEquals(Color.BLUE, pixel(File(serverData(), "backup/images/$id/sea2.png")))
        // The edited image's new file replaces the old one on the server.
        assertFalse(File(serverData(), "backup/images/$id/sea.png").exists())
        // Two rows online show that the edits replaced the notes instead of adding new ones.
        val online = rows(launch(OnlineRetrieveActivity::class.java), 2).flatten()
        assertTrue(online.containsAll(listOf("Plan", "step two", "the blue sea")))

        // The generate item shows a dialog whose QR image decodes back to the account id.
        again.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.generate).let { again.onOptionsItemSelected(it) }
        assertEquals(id, qr(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.code)))
    }

    @Test
    fun retrieveListsTheServersNotesSavesThemAndRemovesOrDeletesOnline() {
        val id = signIn()
        textNote(id, 1000, "Kept", "server copy")
        imageNote(id, 2000, "pic.png", "a red square", Color.RED)
        textNote(id, 3000, "Recipe", "flour")
        textNote(id, 4000, "Old", "not wanted")
        // Same time as the server's Kept note, but different text.
        db.addText("Kept", "local copy", 1000)
        val home = launch(HomeMainActivity::class.java)
        home.findViewById<NavigationView>(R.id.nav).menu.performIdentifierAction(R.id.retrieve, 0)
        val retrieve = follow(home)
        // Every row shows Waiting for action before anything is saved.
        assertEquals(4, rows(retrieve, 4).count { "Waiting for action" in it })

        // Remove takes Old off this screen's list only; the relaunch below still lists it from the
        // server.
        sheet(retrieve, "Old", R.id.remove)
        retrieve.onOptionsItemSelected(retrieve.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.save))
        // The three rows that remain are saved.
        assertEquals(3, rows(retrieve, 3).count { "Saved successfully" in it })
        // Kept is replaced by the server's text and gets status 2, while the two new notes get
        // status 1.
        assertEquals(listOf(listOf(1000L, 0, "Kept", "server copy", 2), listOf(2000L, 2, "title", "a red square", 1),
            listOf(3000L, 0, "Recipe", "flour", 1)), localNotes())
        val pic = File(Res.Storage.DONOTDELETE, "pic.png")
        // The picture arrives after the rows are saved; runCatching turns a failed decode of a
        // missing or partial file into false until the download ends.
        awaitMain("the image download") { runCatching { pixel(pic) == Color.RED }.getOrDefault(false) }

        // Delete asks for confirmation; the positive button removes the note and its picture on
        // the server.
        sheet(retrieve, "a red square", R.id.delete)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("Successfully deleted", toast("the deletion"))
        assertEquals(2, rows(retrieve, 2).size)
        assertFalse(File(serverData(), "backup/images/$id/pic.png").exists())
        // A fresh retrieve screen lists the server's three notes, with Old still there.
        assertEquals(listOf("Kept", "Recipe", "Old"), rows(launch(OnlineRetrieveActivity::class.java), 3).map { it[0] })

        // A second account with a note of its own.
        val (_, other) = account()
        textNote(other, 5000, "Theirs", "from another account")
        // The retrieve item starts a scanner; answering with the other id lists that account's
        // notes instead.
        retrieve.onOptionsItemSelected(retrieve.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.retrieve))
        shadowOf(retrieve).receiveResult(shadowOf(retrieve).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", other))
        assertEquals("Theirs", rows(retrieve, 1)[0][0])
    }

    @Test
    fun profileSendsTheNameAndUploadsACroppedPictureThenRemovesIt() {
        val id = signIn()
        val home = launch(HomeMainActivity::class.java)
        home.findViewById<NavigationView>(R.id.nav).getHeaderView(0).findViewById<View>(R.id.icon).performClick()
        val profile = follow(home)
        // The profile shows the signed-in email.
        assertEquals(shared.userUsername, profile.findViewById<TextView>(R.id.email).text.toString())
        profile.findViewById<EditText>(R.id.username).setText("Alice")
        profile.findViewById<View>(R.id.update).performClick()
        // The name change is confirmed by a toast.
        assertEquals("Details are updated", toast("the name change"))

        File(Res.Storage.PROFILE_PICTURE).deleteRecursively() // the first tap makes the folder and shows the chooser
        picture(profile, 0)
        // A 16 by 8 image, so the cropper gets a picture that is not square.
        val picked = File(app.filesDir, "wide.png").apply { writeBytes(png(Color.MAGENTA, 16, 8)) }
        // The picked uri makes the profile start the cropper for a result.
        shadowOf(profile).receiveResult(shadowOf(profile).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val cropping = shadowOf(profile).nextStartedActivityForResult.intent
        // Launches the cropper with that intent, taps its Crop view, and hands the cropper's
        // result back to the profile.
        val cropper = launch(CropImageActivity::class.java, cropping)
        arrayListOf<View>().also { cropper.window.decorView.findViewsWithText(it, "Crop", View.FIND_VIEWS_WITH_TEXT) }[0].performClick()
        shadowOf(profile).receiveResult(cropping, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
        assertEquals("Profile picture is updated", toast("the upload"))
        // The server stores the upload under profile/uploads, named by the user id.
        val online = File(serverData(), "profile/uploads/$id.png")
        // the host's MediaStore.getBitmap hands the app a blank bitmap for any uri, so only its arrival is read
        assertNotNull(BitmapFactory.decodeFile(online.path))

        // With the local name cleared, the header can show Alice only from the server.
        shared.notebookName = null
        val header = launch(HomeMainActivity::class.java).findViewById<NavigationView>(R.id.nav).getHeaderView(0)
        awaitMain("the server's name") { header.findViewById<TextView>(R.id.textView).text.toString() == "Alice" }

        // Remove asks for confirmation, and the positive button deletes the picture on the server.
        picture(profile, 1)
        ShadowDialog.getLatestDialog().let { (it as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        assertEquals("Successfully deleted", toast("the removal"))
        assertFalse(online.exists())

        // Without an id the profile's update button reads Sign in and opens Login.
        shared.userId = null
        val signedOut = launch(ProfileActivity::class.java)
        val update = signedOut.findViewById<TextView>(R.id.update)
        assertEquals("Sign in", update.text.toString())
        update.performClick()
        assertEquals(LoginActivity::class.java.name, started(signedOut))
    }

    @Test
    fun homeHeaderShowsTheServersNameAndPictureLogsOutAndOpensTheDrawerItems() {
        val id = signIn()
        // Seeds a name and a red picture on the server for this account.
        post(Res.CHANGE_DETAILS, "user_id" to id, "name" to "Bob")
        post(Res.CHANGE_PP, "user_id" to id, "pic" to Base64.getEncoder().encodeToString(png(Color.RED)))
        val home = launch(HomeMainActivity::class.java)
        val nav = home.findViewById<NavigationView>(R.id.nav)
        val header = nav.getHeaderView(0)
        val name = header.findViewById<TextView>(R.id.textView)
        val logout = header.findViewById<TextView>(R.id.logout)
        val icon = header.findViewById<ImageView>(R.id.icon)
        // Polled, because the picture is downloaded after the screen launches.
        awaitMain("the server's picture") { (icon.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) == Color.RED }
        assertEquals(listOf("Bob", "Logout"), listOf(name.text.toString(), logout.text.toString()))

        // Logout clears the id, the name and the username, and its text becomes Sign in.
        logout.performClick()
        assertEquals(listOf(null, null, null), listOf(shared.userId, shared.notebookName, shared.userUsername))
        assertEquals(listOf(View.GONE, "Sign in"), listOf(name.visibility, logout.text.toString()))
        // The second tap, now on Sign in, opens Login.
        logout.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        // Each drawer item starts one intent; explicit intents are named by class and the others
        // by action and data, so the share chooser, which has no data, yields null.
        val opened = listOf(R.id.setting, R.id.retrieve, R.id.share, R.id.privacy_policy).map {
            nav.menu.performIdentifierAction(it, 0)
            shadowOf(home).nextStartedActivity.let { i -> i.component?.className ?: i.action + " " + i.dataString }
        }
        assertEquals(listOf(SettingsActivity::class.java.name, OnlineRetrieveActivity::class.java.name,
            Intent.ACTION_CHOOSER + " null", Intent.ACTION_VIEW + " https://notebook-server.example/my-notebook-free/"), opened)
    }

    @Test
    fun noBackupFoundSendsSyncHomeAndLeavesRetrieveEmpty() {
        // A new account with nothing backed up on the server.
        signIn()
        val sync = launch(SyncActivity::class.java)
        awaitMain("the sync") { started(sync) != null }
        // An empty answer still sends Sync on to Home.
        assertEquals(HomeMainActivity::class.java.name, started(sync))
        assertEquals("No Backup found", toast("the empty answer"))
        val retrieve = launch(OnlineRetrieveActivity::class.java)
        // Retrieve shows the same message and lists no rows, and nothing is written locally.
        assertEquals("No Backup found", toast("the empty answer"))
        assertEquals(0, retrieve.findViewById<RecyclerView>(R.id.recycler_view).childCount)
        assertEquals(0, localNotes().size)
    }

    /** Runs [block] while the stand-in answers every request with a failure (503). */
    private fun <T> whileServerFails(block: () -> T): T {
        // The property is cleared in finally even when block throws, so later tests reach a
        // working server.
        System.setProperty("notebook.server.down", "true")
        try {
            return block()
        } finally {
            System.clearProperty("notebook.server.down")
        }
    }

    @Test
    fun whenTheServerFailsSyncGoesHomeRetrieveOffersRetryAndBackupKeepsItsNotesTillRetry() {
        val id = signIn()
        textNote(id, 1000, "Online", "kept on the server")
        db.addText("Local", "not yet sent", 2000)
        // Both screens start and get their answers inside the block, so their requests fail before
        // the property is cleared.
        val (sync, retrieve) = whileServerFails {
            val sync = launch(SyncActivity::class.java)
            val retrieve = launch(OnlineRetrieveActivity::class.java)
            awaitMain("the sync and retrieve") { started(sync) != null && snack(retrieve) != null }
            sync to retrieve
        }
        // Sync still goes on to Home after a failure.
        assertEquals(HomeMainActivity::class.java.name, started(sync))
        assertEquals("No internet connection", toast("the sync's failure"))
        assertEquals("Check internet connection", snack(retrieve))
        // The snackbar action retries against the restored server, which lists the online note.
        retrieve.findViewById<View>(R.id.snackbar_action).performClick()
        assertEquals("Online", rows(retrieve, 1)[0][0])

        val backup = launch(OnlineBackupActivity::class.java)
        val button = backup.findViewById<TextView>(R.id.backup)
        whileServerFails {
            button.performClick()
            // A failed backup shows Retry on the button.
            awaitMain("the backup") { button.text == "Retry" }
        }
        assertEquals(View.VISIBLE, backup.findViewById<View>(R.id.content).visibility)
        // The local note keeps status 0, so a retry sends it again.
        assertEquals(listOf(listOf(2000L, 0, "Local", "not yet sent", 0)), localNotes())
        button.performClick()
        // The retry marks the note as sent, and the button is then hidden.
        awaitMain("the retry") { localNotes()[0][4] == 1 }
        assertEquals(View.GONE, button.visibility)
    }

    @Test
    fun profileRetriesAFailedNameChangeAndUploadAndTakesABackedOutCrop() {
        val id = signIn()
        val profile = launch(ProfileActivity::class.java)
        val name = profile.findViewById<EditText>(R.id.username)
        name.setText("Alice")
        whileServerFails {
            profile.findViewById<View>(R.id.update).performClick()
            // The failed name change shows a snackbar whose action retries it.
            awaitMain("the name change") { snack(profile) != null }
        }
        profile.findViewById<View>(R.id.snackbar_action).performClick()
        assertEquals("Details are updated", toast("the retried name change"))
        // After the retry, both the field and Shared hold the new name.
        assertEquals(listOf("Alice", "Alice"), listOf(name.text.toString(), shared.notebookName))

        val again = launch(ProfileActivity::class.java)
        val picked = File(app.filesDir, "face.png").apply { writeBytes(png(Color.CYAN)) }
        // Chooses a picture from the menu, answers with the file, and launches the cropper from
        // the intent the profile started.
        fun crop(): Activity {
            picture(again, 0)
            shadowOf(again).receiveResult(shadowOf(again).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            return launch(CropImageActivity::class.java, shadowOf(again).nextStartedActivityForResult.intent)
        }
        // The cropper, backed out of, returns its result to the profile; the toast reset then
        // keeps any toast from that out of later checks.
        val backedOut = crop().apply { onBackPressed() }
        shadowOf(again).receiveResult(backedOut.intent, shadowOf(backedOut).resultCode, shadowOf(backedOut).resultIntent)
        ShadowToast.reset()
        val cropper = crop()
        arrayListOf<View>().also { cropper.window.decorView.findViewsWithText(it, "Crop", View.FIND_VIEWS_WITH_TEXT) }[0].performClick()
        whileServerFails {
            // The cropped result reaches the profile while the server fails, so the upload shows a
            // snackbar that offers a retry.
            shadowOf(again).receiveResult(cropper.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
            awaitMain("the upload") { snack(again) != null }
        }
        again.findViewById<View>(R.id.snackbar_action).performClick()
        assertEquals("Profile picture is updated", toast("the retried upload"))
        // The retried upload puts a decodable image on the server.
        assertNotNull(BitmapFactory.decodeFile(File(serverData(), "profile/uploads/$id.png").path))
    }

    @Test
    fun homeHeaderKeepsRunningWhenTheServersPictureIsNotAnImage() {
        val id = signIn()
        post(Res.CHANGE_DETAILS, "user_id" to id, "name" to "Bob")
        // The stored picture is plain text, not an image.
        post(Res.CHANGE_PP, "user_id" to id, "pic" to Base64.getEncoder().encodeToString("not a picture".toByteArray()))
        val failures = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions thrown on other threads are collected instead of ending the run; the old
        // handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(failures) { failures.add(e) } }
        try {
            val name = launch(HomeMainActivity::class.java).findViewById<NavigationView>(R.id.nav).getHeaderView(0).findViewById<TextView>(R.id.textView)
            // The name arriving shows the header has loaded, and the picture's download thread has
            // started.
            awaitMain("the server's name") { name.text.toString() == "Bob" } // the picture's download has started
            // Joins the threads whose class names start with HomeMainActivity$downloadFile,
            // waiting up to ten seconds for each, so any crash in them is recorded before the
            // assertion.
            Thread.getAllStackTraces().keys.filter { it.javaClass.name.startsWith(HomeMainActivity::class.java.name + "\$downloadFile") }.forEach { it.join(10_000) }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        assertEquals(listOf<Throwable>(), synchronized(failures) { failures.toList() })
    }

    /** Taps Ok on the storage message, which asks for the permission. */
    private fun ok() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the permission request that the Ok posted.
        idle()
    }

    /** The permission request ends with no answer, as when it is interrupted. */
    private fun interrupt(a: Activity) =
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)

    @Test
    fun refusedStorageIsAskedAgainOnlyFromTheMessageAndAllowingItSaves() {
        // Signs in through Shared only; storage is not granted, so saving asks for it.
        val (_, id) = account()
        shared.userId = id
        textNote(id, 1000, "Online", "on the server")
        val retrieve = launch(OnlineRetrieveActivity::class.java)
        // Waits for the single online row.
        rows(retrieve, 1)
        // Saving shows the storage message, and its Ok asks for the permission.
        MediaSteps.menu(retrieve, R.id.save)
        ok()
        MediaSteps.allow(retrieve, Manifest.permission.WRITE_EXTERNAL_STORAGE) // refused, and the host asks no more ("don't ask again")
        // After the refusal no further request is started by itself.
        assertNull(shadowOf(retrieve).nextStartedActivityForResult)
        // The message's Ok still asks again, and allowing it completes the save.
        ok()
        MediaSteps.allow(retrieve)
        assertTrue("Saved successfully" in rows(retrieve, 1)[0])

        // Storage is denied again, with a new server note for Sync to save.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        textNote(id, 3000, "Later", "sent afterwards")
        val sync = launch(SyncActivity::class.java)
        awaitMain("the storage message") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ok()
        // The interrupted request brings the message back; a refusal then starts no new request
        // until Ok asks again.
        interrupt(sync)
        ok()
        MediaSteps.allow(sync, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertNull(shadowOf(sync).nextStartedActivityForResult)
        ok()
        MediaSteps.allow(sync)
        assertEquals(HomeMainActivity::class.java.name, started(sync))
        // Both server notes end up saved with status 1.
        assertEquals(listOf(listOf(1000L, 0, "Online", "on the server", 1), listOf(3000L, 0, "Later", "sent afterwards", 1)), localNotes())
    }

    @Test
    fun aServerImageThatIsNoPictureLetsSyncFinishAndRetrieveSaysSo() {
        val id = signIn()
        // An image note whose pic bytes are not a picture.
        post(Res.BACKUP_IMAGES, "user_id" to id, "message_id" to "${id}_2000", "time" to "2000", "key" to "2", "fav" to "0",
            "name" to "broken.png", "message" to "a broken picture", "pic" to Base64.getEncoder().encodeToString("not a picture".toByteArray()))
        val died = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> died += e } // on a phone a thread's exception ends the app
        try {
            val sync = launch(SyncActivity::class.java)
            awaitMain("the sync") { started(sync) != null }
            assertEquals(HomeMainActivity::class.java.name, started(sync))
            // Sync still finishes and goes to Home.
            assertEquals("Thanks for waiting", toast("the sync's end"))
            val retrieve = launch(OnlineRetrieveActivity::class.java)
            rows(retrieve, 1)
            MediaSteps.menu(retrieve, R.id.save)
            // Saving on the retrieve screen reports the failed image instead of crashing.
            assertEquals("An image could not be downloaded", toast("the download"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), died)
    }
}
