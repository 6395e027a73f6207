package com.beans.music.player

import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.beans.music.BuildConfig

class PlaybackService : MediaSessionService() {
    private lateinit var session: MediaSession

    override fun onCreate() {
        super.onCreate()
        session = MediaSession.Builder(this, PlayerController.player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    override fun onDestroy() {
        session.release()
        super.onDestroy()
    }

    companion object {
        val serviceClass = Class.forName(BuildConfig.PLAYBACK_SERVICE)
    }
}
