package net.belteria.ticketing.util

import android.content.Context

/** Small key/value settings that outlive the app process (Android shared preferences). */
class MultiplatformSettings {
    /**
     * Reads the global context, so a settings object may be created only after that context is
     * set; before, the lateinit read throws.
     */
    private val preferences = context.ctx.getSharedPreferences("net.belteria.ticketing", Context.MODE_PRIVATE)

    /** The value stored under [key], or "" when there is none. */
    fun getString(key: String): String = preferences.getString(key, null) ?: ""

    fun setString(key: String, value: String) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read that follows sees the new value.
        preferences.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}
