/*
 * Sets up shared preferences and the shared player once per process when the app starts, and
 * reopens the main screen after a boot broadcast with a flag recording that origin.
 */
package com.beans.music

import android.app.Application
import android.content.*
import com.beans.music.core.Prefs
import com.beans.music.player.PlayerController
import com.beans.music.ui.MainActivity

class BeansApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Prefs is initialised first because the player's listeners write preferences.
        Prefs.init(this)
        PlayerController.init(this)
    }
}

class BootReceiver : BroadcastReceiver() {
    /**
     * The receiver's context is not an activity, so the new-task flag is needed to start one from
     * here.
     */
    override fun onReceive(context: Context, intent: Intent) =
        context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("fromBoot", true))
}
