package com.beans.music

import android.app.Activity
import android.content.*
import android.graphics.Bitmap
import android.os.*
import android.view.*
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.media3.common.*
import androidx.media3.session.*
import com.beans.music.core.Prefs
import com.beans.music.player.*
import com.beans.music.ui.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.*
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Starts the app as the system would; see the README. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val settings = System.getProperties().filterKeys { "$it".startsWith("beans.") }.map { (k, v) -> "$k" to ("$v".toBooleanStrictOrNull() ?: v) }
        val activity = launch(*settings.toTypedArray(), fromBoot = System.getProperty("fromBoot") == "true").get()
        idle(3_000)
        println((texts(activity) + "Toast: ${ShadowToast.getTextOfLatestToast()}").joinToString("\n"))
        val bitmap = activity.window.decorView.run { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) }
        PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
        idle(100)
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

private var service: ServiceController<PlaybackService>? = null

/** Keeps the settings in Prefs, binds PlaybackService as the system would and launches MainActivity. */
fun launch(vararg settings: Pair<String, Any>, fromBoot: Boolean = false): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val prefs = app.getSharedPreferences("beans", 0).edit()
    settings.forEach { (k, v) -> if (v is Boolean) prefs.putBoolean(k, v) else prefs.putString(k, "$v") }
    prefs.commit()
    service?.destroy()
    service = Robolectric.buildService(PlaybackService::class.java).create()
    val binder = service!!.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
    return Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("fromBoot", fromBoot)).setup()
}

fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun texts(activity: Activity) =
    ((activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest)
        .semanticsOwner.getAllSemanticsNodes(false).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val song = File("src/test/resources/song.wav").toURI().toString()

    /** The host's compose dispatcher outlives each test: a frame left pending would stall the next ones. */
    @After
    fun reset() {
        PlayerOverlay.open.value = false
        idle(2_000)
    }

    @Test
    fun coldStartShowsTheSplashOnce() {
        val controller = launch()
        assertEquals(listOf("Nothing playing", "Beans Music"), texts(controller.get()))
        idle(1_300)
        assertEquals(listOf("Nothing playing"), texts(controller.recreate().get()))
    }

    @Test
    fun thePlayerPageSpringsOpenOrSnapsWithReducedMotion() {
        val activity = launch().get()
        for (reduced in listOf(false, true)) {
            PerfSettings.smooth.value = reduced
            idle(1_300)
            val start = SystemClock.uptimeMillis()
            PlayerOverlay.open.value = true
            idle(20)
            assertEquals(listOf("Nothing playing", "Close"), texts(activity))
            assertEquals(reduced, SystemClock.uptimeMillis() - start < 200)
            PlayerOverlay.open.value = false
        }
    }

    @Test
    fun lyricSizeIsKept() {
        LyricSettings.set(LyricSize.SMALL)
        assertEquals("SMALL", Prefs.string("beans.lyricSize"))
    }

    @Test
    fun aSongPlayedThroughTheServiceIsCurrentAndKept() {
        launch()
        val controller = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        idle(100)
        controller.get().run { setMediaItem(MediaItem.fromUri(song)); play() }
        idle(100)
        assertEquals(song, Prefs.string("beans.player.uri"))
        assertEquals(PlayerController.currentSong, PlayerController.player.currentMediaItem)
    }

    @Test
    fun aKeptSongResumesAtItsPositionAndOpensThePlayer() {
        val activity = launch("beans.player.resume" to true, "beans.car.openPlayerOnLaunch" to true,
            "beans.player.uri" to song, "beans.player.title" to "Song one", "beans.player.position" to 1_000).get()
        assertTrue(PlayerController.player.run { currentPosition >= 1_000 && playWhenReady })
        idle(1_300)
        assertEquals(listOf("Song one", "Close"), texts(activity))
    }

    @Test
    fun aBootStartShowsNoSplashAndGoesBackAfterFifteenAndAHalfSeconds() {
        val activity = launch("beans.car.autostartBackground" to true, fromBoot = true).get()
        assertEquals(listOf("Nothing playing"), texts(activity))
        idle(16_400)
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        idle(200)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun theListsAndANewerVersionAreFetchedAndAnUpdateIsTold() {
        val stubs = File("stubs").absoluteFile.toURI()
        launch("beans.lastVersionCode" to 50, "beans.updateUrl" to "${stubs}version.json", "beans.lx.server" to stubs, "beans.lx.code" to "demo")
        repeat(50) { Thread.sleep(20); idle(20) }
        assertEquals(File("stubs/lists/demo").readText(), Prefs.string("beans.lx.lists"))
        assertTrue(ShadowToast.showedToast("Updated to 0.10.10-car") && ShadowToast.showedToast("New version 0.10.11-car"))
    }
}
