/*
 * Stores security tokens in a private SharedPreferences file, with one entry per user code. Writes
 * use apply, so they are visible in memory at once and written to disk in the background.
 */
package com.zenvevan.api.payme.util

import android.content.Context
import android.content.SharedPreferences

class AppPrefs(context: Context) {
    private val _prefFilename: String = "com.zenvevan.api.payme.prefs"
    private val prefs: SharedPreferences = context.getSharedPreferences(_prefFilename, Context.MODE_PRIVATE)

    fun save(userCode: String, securityToken: String) {
        prefs.edit().putString(userCode, securityToken).apply()
    }

    fun remove(userCode: String) {
        prefs.edit().remove(userCode).apply()
    }

    fun removeAll() {
        prefs.edit().clear().apply()
    }

    /**
     * Returns an empty string when no token is stored for the code.
     */
    operator fun get(userCode: String): String {
        return prefs.getString(userCode, "").orEmpty()
    }
}
