/*
 * Wraps one private SharedPreferences file: each property reads or writes its key on every access,
 * caching nothing, so separate instances see each other's writes.
 */
package de.prinora.mixxxremote.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Minimal key-value store for host, port, password and session id,
 * written to SharedPreferences under the name "mixxxremote".
 */
class Prefs(context: Context) {
    private val sp: SharedPreferences =
        context.getSharedPreferences("mixxxremote", Context.MODE_PRIVATE)

    /**
     * A missing key reads as an empty string, never null.
     */
    var host: String
        get() = sp.getString(KEY_HOST, "") ?: ""
        set(v) { sp.edit().putString(KEY_HOST, v).apply() }

    /**
     * Falls back to 8080 when no port was stored.
     */
    var port: Int
        get() = sp.getInt(KEY_PORT, 8080)
        set(v) { sp.edit().putInt(KEY_PORT, v).apply() }

    var password: String
        get() = sp.getString(KEY_PASSWORD, "") ?: ""
        set(v) { sp.edit().putString(KEY_PASSWORD, v).apply() }

    /**
     * Unlike the other keys, absence reads as null; assigning null removes the key.
     */
    var sessionId: String?
        get() = sp.getString(KEY_SESSION, null)
        set(v) { sp.edit().putString(KEY_SESSION, v).apply() }

    /**
     * apply() changes memory at once and writes to disk in the background.
     */
    fun clearSession() { sp.edit().remove(KEY_SESSION).apply() }

    companion object {
        private const val KEY_HOST = "host"
        private const val KEY_PORT = "port"
        private const val KEY_PASSWORD = "password"
        private const val KEY_SESSION = "sessionid"
    }
}
