/*
 * Wraps one private preferences file named "beans" behind string and boolean accessors shared by
 * the whole app.
 */
package com.beans.music.core

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    /**
     * Any accessor called before init throws, because this field is still unset.
     */
    private lateinit var prefs: SharedPreferences
    fun init(context: Context) { prefs = context.getSharedPreferences("beans", Context.MODE_PRIVATE) }
    fun string(key: String) = prefs.getString(key, null)
    /**
     * apply() saves in the background, so a reader in the same process sees the new value at once.
     */
    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    fun bool(key: String, default: Boolean) = prefs.getBoolean(key, default)
}
