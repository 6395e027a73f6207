package com.beans.music.ui

import com.beans.music.core.Prefs
import kotlinx.coroutines.flow.MutableStateFlow

object PerfSettings {
    val smooth = MutableStateFlow(Prefs.bool("beans.perf.smooth", false))
}
