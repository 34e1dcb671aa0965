package com.rensarix.notebook.links

import android.os.Environment

/**
 * Endpoint constants are compile-time strings built by appending a path to MAIN, so changing MAIN
 * moves every endpoint together.
 */
object Res {
    const val MAIN: String = "https://notebook-server.example/notebook/app/"
    const val LOGIN_SMART: String = MAIN + "/login/smart.php"
    const val LOGIN: String = MAIN + "/login/index.php"
    const val REGISTER: String = MAIN + "/registration/index.php"
    const val REQUEST_CODE: String = MAIN + "/reset/index.php"
    const val CHECK_CODE: String = MAIN + "/reset/reset.php"
    const val CHANGE_PASSWORD: String = MAIN + "/reset/update.php"
    const val BACKUP: String = MAIN + "/backup/index.php"
    const val SYNC_TEXT: String = MAIN + "/backup/sync_text.php"
    const val SYNC_IMAGES: String = MAIN + "/backup/sync_images.php"
    const val BACKUP_IMAGES: String = MAIN + "/backup/backup_images.php"
    const val RETRIEVE: String = MAIN + "/backup/retrieve_data.php"
    const val REMOVE: String = MAIN + "/remove/index.php"
    const val REMOVE_TEXT: String = MAIN + "/remove/remove_text.php"
    const val REMOVE_PROFILE_PICTURES: String = MAIN + "/remove/remove_profile_picture.php"
    const val CHANGE_PP: String = MAIN + "/profile/update_pp.php"
    const val CHANGE_DETAILS: String = MAIN + "/profile/update_details.php"
    const val SYNC_DETAILS: String = MAIN + "/profile/access_data.php"
    /**
     * Ends with a slash so an uploaded file name can be appended directly.
     */
    const val ONLINE_PROFILE_PIC_PATH: String = MAIN + "/profile/uploads/"

    /**
     * Paths resolve once, when Storage is first accessed, from the external storage root at that
     * moment.
     */
    object Storage {
        val HOME: String = Environment.getExternalStorageDirectory().absolutePath + "/My Notebook"
        /**
         * Each subfolder path ends with a slash so file names can be appended without a separator.
         */
        val DONOTDELETE: String = HOME + "/DO NOT DELETE/"
        val PDF: String = HOME + "/My notebook PDFs/"
        val VoiceNotes: String = HOME + "/Voice notes/"
        val PROFILE_PICTURE: String = HOME + "/Profile Picture/"
    }
}
