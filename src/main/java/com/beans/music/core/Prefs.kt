package com.beans.music.core

import android.content.Context
import android.content.SharedPreferences

/** The app's settings, in one SharedPreferences file; the Application sets it up first. */
object Prefs {
    private lateinit var prefs: SharedPreferences
    fun init(context: Context) { prefs = context.getSharedPreferences("beans", Context.MODE_PRIVATE) }
    fun string(key: String): String? = prefs.getString(key, null)
    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    fun bool(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)
}
