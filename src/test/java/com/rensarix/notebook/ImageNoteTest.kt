/*
 * Robolectric tests that drive the image note screens through their menus and taps, as a user
 * would. addPreviewZoomAndEditImageNote creates a note from a picked gallery image and checks the
 * saved file and database row. It then opens the note from the list, checks the preview text and
 * zoom dialog, and edits text and image. The other two tests cover a refused camera permission and
 * saving with no image. pick() plays both the user and the gallery, and every test starts with the
 * storage folder deleted.
 */
package com.rensarix.notebook

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.rensarix.notebook.MediaSteps.allow
import com.rensarix.notebook.MediaSteps.home
import com.rensarix.notebook.MediaSteps.menu
import com.rensarix.notebook.database.UserDatabase
import com.rensarix.notebook.links.Res
import com.rensarix.notebook.view.MyEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageNoteTest {
    @Before
    fun freshStorage() {
        // Files from an earlier test would otherwise change whether folders exist and which
        // dialogs appear.
        File(Res.Storage.HOME).deleteRecursively()
    }

    /** Taps the image (allowing the permissions asked for), picks "Choose from Gallery", and the gallery answers with a PNG. */
    private fun pick(screen: Activity) {
        val image = screen.findViewById<ImageView>(R.id.image)
        val before = image.drawable
        image.performClick()
        // A permission request only appears when one is still missing, and allow() answers it;
        // otherwise the tap opens the chooser directly.
        if (shadowOf(screen).lastRequestedPermission != null) allow(screen) // the chooser follows at once
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 0 of the chooser is taken as "Choose from Gallery".
        dialog.listView.performItemClick(null, 0, 0)
        val file = File(screen.cacheDir, "picked.png")
        file.outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val asked = shadowOf(screen).nextStartedActivityForResult
        // The started intent wraps the ACTION_GET_CONTENT request in EXTRA_INTENT, so that inner
        // action is checked.
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
        // A new drawable object shows that the picked file was loaded into the view.
        assertNotSame(before, image.drawable)
    }

    @Test
    fun addPreviewZoomAndEditImageNote() {
        val home = home()
        home.findViewById<android.view.View>(R.id.add_image).performClick()
        val camera = follow(home) as CameraActivity
        pick(camera)
        camera.findViewById<MyEditText>(R.id.content).setText("A /*sunny*/ day")
        menu(camera, R.id.save)
        assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast())
        val path = camera.imageFile!!.absolutePath
        assertTrue(path.startsWith(Res.Storage.DONOTDELETE) && path.endsWith(".png"))
        assertNotNull(BitmapFactory.decodeFile(path))
        UserDatabase(camera).notes!!.use {
            assertTrue(it.moveToFirst())
            // The row is expected to hold type 2 and the saved image path as src.
            assertEquals(2, it.getInt(it.getColumnIndex("type")))
            assertEquals(path, it.getString(it.getColumnIndex("src")))
        }

        val notes = launch(MyNotesActivity::class.java)
        notes.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val preview = follow(notes) as ImagePreviewActivity
        // Non-breaking spaces become plain spaces so the texts can be matched with ordinary
        // spaces: the body, a two-digit time such as 09:30, and a date made of two digits, a word
        // and four digits.
        val shown = texts(preview.window.decorView).map { it.replace('\u00a0', ' ') }
        assertTrue(shown.toString(), shown.contains("A sunny day") && shown.any { it.matches(Regex("\\d\\d:\\d\\d")) } &&
            shown.any { it.matches(Regex("\\d\\d \\w+ \\d{4}")) })
        val previewImage = preview.findViewById<ImageView>(R.id.image)
        assertNotNull((previewImage.drawable as BitmapDrawable).bitmap)
        previewImage.performClick()
        // Tapping the preview image is expected to open a dialog, the zoom of the test name.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        menu(preview, R.id.edit)
        val edit = follow(preview) as ImageEditActivity
        File(Res.Storage.DONOTDELETE).deleteRecursively() // the first tap makes the folder and shows the chooser
        pick(edit)
        edit.findViewById<MyEditText>(R.id.content).setText("A rainy day")
        menu(edit, R.id.save)
        assertEquals("Updated Successfully", ShadowToast.getTextOfLatestToast())
        // After the update the image path saved at creation must still decode as an image.
        assertNotNull(BitmapFactory.decodeFile(path))
        UserDatabase(edit).notes!!.use { it.moveToFirst(); assertEquals("A rainy day", it.getString(it.getColumnIndex("body"))) }
    }

    @Test
    fun galleryOpensWithTheCameraRefused() {
        val camera = launch(CameraActivity::class.java)
        camera.findViewById<ImageView>(R.id.image).performClick()
        // Camera is denied and the other requested permissions granted, yet the chooser must still
        // show.
        allow(camera, refused = Manifest.permission.CAMERA)
        val chooser = ShadowDialog.getLatestDialog()
        assertTrue(chooser.isShowing)
        chooser.dismiss()

        // A src path that does not exist must not stop the edit screen from opening its own
        // chooser.
        val edit = launch(ImageEditActivity::class.java, Intent(camera, ImageEditActivity::class.java).putExtra("src", "/nowhere/i.png"))
        edit.findViewById<ImageView>(R.id.image).performClick()
        // Not the same object as the dismissed chooser, so this dialog was opened by the edit
        // screen.
        assertNotSame(chooser, ShadowDialog.getLatestDialog())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun saveWithoutImageAsksForOne() {
        val camera = launch(CameraActivity::class.java)
        menu(camera, R.id.save)
        assertTrue(texts(camera.window.decorView).contains("Please choose image"))
        // The failed save must leave no row behind.
        assertEquals(0, UserDatabase(camera).notes!!.use { it.count })
    }
}
