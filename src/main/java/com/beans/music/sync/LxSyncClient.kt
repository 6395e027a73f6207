/*
 * Fetches the lists for the stored code from the configured server once per process, and stores
 * the raw response text in preferences.
 */
package com.beans.music.sync

import com.beans.music.core.Prefs
import java.net.URL
import kotlin.concurrent.thread

object LxSyncClient {
    private var started = false

    fun start() {
        val server = Prefs.string("beans.lx.server") ?: return
        // A call made while no server is set leaves the flag false, so a later call can still
        // start the fetch.
        if (started) return
        started = true
        // The fetch runs on a background thread, and runCatching discards any network or read
        // failure without storing anything.
        thread { runCatching { Prefs.putString("beans.lx.lists", URL("$server/lists/${Prefs.string("beans.lx.code")}").readText()) } }
    }
}
