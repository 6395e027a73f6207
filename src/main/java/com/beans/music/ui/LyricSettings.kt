/*
 * Holds the lyric size as a StateFlow that reads Prefs once, on first access; set updates the flow
 * and writes the enum name back to Prefs.
 */
package com.beans.music.ui

import com.beans.music.core.Prefs
import kotlinx.coroutines.flow.MutableStateFlow

/** 歌词区大小,全局一档,持久化到 Prefs;未存或无法识别时默认 LARGE。 */
object LyricSettings {
    private const val KEY = "beans.lyricSize"

    val size = MutableStateFlow(
        LyricSize.entries.firstOrNull { it.name == Prefs.string(KEY) } ?: LyricSize.LARGE
    )
    fun set(s: LyricSize) { size.value = s; Prefs.putString(KEY, s.name) }
}

enum class LyricSize { SMALL, MEDIUM, LARGE }
