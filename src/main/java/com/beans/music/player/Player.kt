/*
 * Holds one process-wide ExoPlayer and mirrors its current item into a state flow for the UI. It
 * saves the item's URI, title and stopped position to preferences, and can restore them on a later
 * start. PlaybackService publishes that same player through a media session, so init must run
 * before the service is created.
 */
package com.beans.music.player

import android.content.Context
import androidx.media3.common.*
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.*
import com.beans.music.BuildConfig
import com.beans.music.core.Prefs
import kotlinx.coroutines.flow.MutableStateFlow

object PlayerController {
    lateinit var player: ExoPlayer
    val song = MutableStateFlow<MediaItem?>(null)
    val currentSong get() = song.value

    fun init(context: Context) {
        player = ExoPlayer.Builder(context).build()
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
                song.value = item
                // The `return` inside the template leaves the listener when the item or its URI is
                // null. The flow is still updated, but the stored URI and title keep their old
                // values.
                Prefs.putString("beans.player.uri", "${item?.localConfiguration?.uri ?: return}")
                Prefs.putString("beans.player.title", "${item.mediaMetadata.title ?: ""}")
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // The position is saved each time playback stops while an item is loaded, so a
                // resume starts near where listening ended.
                if (!isPlaying && currentSong != null) Prefs.putString("beans.player.position", "${player.currentPosition}")
            }
        })
    }

    fun resumePersistedPlaybackIfEnabled() {
        val uri = Prefs.string("beans.player.uri")
        // Resume runs only if it is enabled, nothing is already loaded and a URI was stored. This
        // keeps a second call from replacing what is playing.
        if (!Prefs.bool("beans.player.resume", false) || player.currentMediaItem != null || uri == null) return
        val title = MediaMetadata.Builder().setTitle(Prefs.string("beans.player.title")).build()
        // With no stored position, playback starts at 0 ms.
        player.setMediaItem(MediaItem.Builder().setUri(uri).setMediaMetadata(title).build(), Prefs.string("beans.player.position")?.toLong() ?: 0)
        player.prepare()
        player.play()
    }
}

class PlaybackService : MediaSessionService() {
    private lateinit var session: MediaSession

    override fun onCreate() {
        super.onCreate()
        // The session wraps the player built in PlayerController.init, which the Application runs
        // before any service starts.
        session = MediaSession.Builder(this, PlayerController.player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    override fun onDestroy() {
        session.release()
        super.onDestroy()
    }

    companion object {
        /**
         * The service class is looked up by the name held in a build configuration field.
         */
        val serviceClass = Class.forName(BuildConfig.PLAYBACK_SERVICE)
    }
}
