/*
 * Persists user settings and account fields in SharedPreferences across two files: one opened in
 * init and used by every property, and settings_pref, reopened from the caller's context by
 * saveToPref and getCode. Each setter writes a single key with apply, so the new value can be read
 * at once while the disk write happens in the background. Getters return fixed defaults when a key
 * was never written.
 */
package com.rensarix.notebook.shared

import android.content.Context
import android.content.SharedPreferences

class Shared(context: Context) {
    /**
     * Names the file used only by the code methods; the properties never read from it.
     */
    private val PREF_FILE: String = "settings_pref"
    private val shared: SharedPreferences

    init {
        shared = context.getSharedPreferences("Hlaak", Context.MODE_PRIVATE)
    }

    /**
     * Stores under the key code; getCode reads the same key and returns null until something has
     * been saved.
     */
    fun saveToPref(context: Context, code: String?) {
        val sharedPreferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("code", code)
        editor.apply()
    }

    fun getCode(context: Context): String? {
        val sharedPreferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        return sharedPreferences.getString("code", null)
    }

    var userId: String?
        get() = shared.getString("user_id", null)
        set(userId) {
            shared.edit().putString("user_id", userId).apply()
        }

    /**
     * Read-only here; writes go through setUsername, which uses the same key.
     */
    val userUsername: String?
        get() = shared.getString("user_name_id", null)

    fun setUsername(username: String?) {
        shared.edit().putString("user_name_id", username).apply()
    }

    var notebookName: String?
        get() = shared.getString("notebook_name", null)
        set(name) {
            shared.edit().putString("notebook_name", name).apply()
        }

    var confirmEmail: String?
        get() = shared.getString("email_confirm", null)
        set(email) {
            shared.edit().putString("email_confirm", email).apply()
        }

    var recoveryEmail: String?
        get() = shared.getString("email_recover", null)
        set(email) {
            shared.edit().putString("email_recover", email).apply()
        }

    /**
     * Reads 18 until a size has been stored.
     */
    var textSize: Int
        get() = shared.getInt("textSize", 18)
        set(value) {
            shared.edit().putInt("textSize", value).apply()
        }

    var lockPassword: String?
        get() = shared.getString("lock_pass", null)
        set(password) {
            shared.edit().putString("lock_pass", password).apply()
        }

    /**
     * Reads 0 until a value is stored.
     */
    var update: Int
        get() = shared.getInt("recent_update", 0)
        set(value) {
            shared.edit().putInt("recent_update", value).apply()
        }

    /**
     * Defaults to true, so it stays enabled until setLinesEnabled(false) is called.
     */
    val isLineEnabled: Boolean
        get() = shared.getBoolean("lines", true)

    fun setLinesEnabled(value: Boolean) {
        shared.edit().putBoolean("lines", value).apply()
    }
}
