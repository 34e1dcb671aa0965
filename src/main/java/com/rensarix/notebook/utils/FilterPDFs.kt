/*
 * Accepts any name ending in ".pdf" in any letter case, lowercased with the default locale,
 * ignoring the directory.
 */
package com.rensarix.notebook.utils

import android.annotation.SuppressLint
import java.io.File
import java.io.FilenameFilter
import java.util.Locale

class FilterPDFs : FilenameFilter {
    @SuppressLint("DefaultLocale")
    override fun accept(dir: File, name: String): Boolean {
        return name.lowercase(Locale.getDefault()).endsWith(".pdf")
    }
}
