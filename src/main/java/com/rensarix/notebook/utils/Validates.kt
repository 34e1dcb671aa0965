package com.rensarix.notebook.utils

import android.util.Patterns

class Validates {

    /**
     * True only for a well-formed email address, so an empty text is rejected too.
     */
    fun email(email: String): Boolean {
        // matches() needs the whole text to match, not just a part.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
}
