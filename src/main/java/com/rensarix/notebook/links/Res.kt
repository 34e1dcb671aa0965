/*
 * Gathers the app's fixed locations: server endpoint URLs in Res, each made by concatenating a
 * path onto MAIN, and local folders in Storage, each nested under HOME on external storage.
 */
package com.rensarix.notebook.links

import android.os.Environment

/**
 * Endpoints are built by appending a path to MAIN, so changing MAIN moves every endpoint together.
 * MAIN is the server address, read once from the system property notebook.server.
 */
object Res {
    /**
     * When the property is unset the default address is used; because Res is an object this runs
     * on its first access, so setting the property afterwards changes nothing.
     */
    val MAIN: String = System.getProperty("notebook.server", "https://notebook-server.example/notebook/app/")
    val LOGIN_SMART: String = MAIN + "/login/smart.php"
    val LOGIN: String = MAIN + "/login/index.php"
    val REGISTER: String = MAIN + "/registration/index.php"
    val REQUEST_CODE: String = MAIN + "/reset/index.php"
    val CHECK_CODE: String = MAIN + "/reset/reset.php"
    val CHANGE_PASSWORD: String = MAIN + "/reset/update.php"
    val BACKUP: String = MAIN + "/backup/index.php"
    val SYNC_TEXT: String = MAIN + "/backup/sync_text.php"
    val SYNC_IMAGES: String = MAIN + "/backup/sync_images.php"
    val BACKUP_IMAGES: String = MAIN + "/backup/backup_images.php"
    val RETRIEVE: String = MAIN + "/backup/retrieve_data.php"
    val REMOVE: String = MAIN + "/remove/index.php"
    val REMOVE_TEXT: String = MAIN + "/remove/remove_text.php"
    val REMOVE_PROFILE_PICTURES: String = MAIN + "/remove/remove_profile_picture.php"
    val CHANGE_PP: String = MAIN + "/profile/update_pp.php"
    val CHANGE_DETAILS: String = MAIN + "/profile/update_details.php"
    val SYNC_DETAILS: String = MAIN + "/profile/access_data.php"
    val ONLINE_PROFILE_PIC_PATH: String = MAIN + "/profile/uploads/"

    /**
     * Initialized on its own first access, separately from Res; HOME has no trailing slash, so
     * each subfolder adds one before and after its name.
     */
    object Storage {
        val HOME: String = Environment.getExternalStorageDirectory().absolutePath + "/My Notebook"
        val DONOTDELETE: String = HOME + "/DO NOT DELETE/"
        val PDF: String = HOME + "/My notebook PDFs/"
        val VoiceNotes: String = HOME + "/Voice notes/"
        val PROFILE_PICTURE: String = HOME + "/Profile Picture/"
    }
}
