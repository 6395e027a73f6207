package com.beans.music

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.PixelCopy
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.core.view.WindowCompat
import androidx.media3.common.MediaItem
import androidx.media3.session.*
import com.beans.music.core.Prefs
import com.beans.music.player.*
import com.beans.music.ui.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Starts the app as the system would; see the README. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        System.getProperties().forEach { (k, v) -> if ("$k".startsWith("beans.")) prefs("$k" to ("$v".toBooleanStrictOrNull() ?: v)) }
        val activity = launch(System.getProperty("fromBoot") == "true").get()
        idle(3_000)
        println((texts(activity) + "Toast: ${ShadowToast.getTextOfLatestToast()}").joinToString("\n"))
        val bitmap = activity.window.decorView.run { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) }
        PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
        idle(100)
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

private var service: ServiceController<PlaybackService>? = null

/** Binds PlaybackService as the system would, then launches MainActivity. */
fun launch(fromBoot: Boolean = false) = RuntimeEnvironment.getApplication().let { app ->
    service?.destroy()
    service = Robolectric.buildService(PlaybackService::class.java).create()
    val binder = service!!.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
    Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("fromBoot", fromBoot)).setup()
}

fun prefs(vararg values: Pair<String, Any>) = RuntimeEnvironment.getApplication().getSharedPreferences("beans", 0).edit()
    .apply { values.forEach { (k, v) -> if (v is Boolean) putBoolean(k, v) else putString(k, "$v") } }.commit()

fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun texts(activity: Activity) =
    ((activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest)
        .semanticsOwner.getAllSemanticsNodes(false).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Leaves no frame pending: the host's compose dispatcher outlives each test. */
    @After
    fun reset() {
        PlayerOverlay.open.value = false
        PerfSettings.smooth.value = false
        idle(2_000)
    }

    /** Lets the work done off the main thread finish. */
    private fun settle() = repeat(50) { Thread.sleep(20); idle(20) }

    @Test
    fun coldStartShowsTheSplashOnceSyncsListsAndTellsOfUpdates() {
        prefs("beans.lastVersionCode" to 50, "beans.updateUrl" to File("stubs/version.json").toURI(),
            "beans.lx.server" to "file:" + File("stubs").absolutePath, "beans.lx.code" to "demo")
        val controller = launch()
        assertEquals(listOf("Nothing playing", "Beans Music"), texts(controller.get()))
        assertEquals(POST_NOTIFICATIONS, shadowOf(controller.get()).lastRequestedPermission.requestedPermissions[0])
        idle(1_300)
        controller.recreate()
        settle()
        assertEquals(listOf("Nothing playing"), texts(controller.get()))
        assertEquals(2, ShadowToast.shownToastCount())
        assertTrue(ShadowToast.showedToast("Updated to 0.10.10-car") && ShadowToast.showedToast("New version 0.10.11-car"))
        assertEquals(File("stubs/lists/demo").readText(), Prefs.string("beans.lx.lists"))
    }

    @Test
    @Config(qualifiers = "night")
    fun darkModeGivesLightStatusBarIcons() {
        val window = launch().get().window
        assertFalse(WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars)
    }

    @Test
    fun thePlayerPageSpringsOverHomeAndSnapsWithReducedMotion() {
        val activity = launch().get()
        idle(1_300)
        for (reduced in listOf(false, true)) {
            PerfSettings.smooth.value = reduced
            val start = SystemClock.uptimeMillis()
            PlayerOverlay.open.value = true
            idle(20)
            assertEquals(listOf("Nothing playing", "Close"), texts(activity))
            assertEquals(reduced, SystemClock.uptimeMillis() - start < 200)
            PlayerOverlay.open.value = false
            idle(1_000)
            assertEquals(listOf("Nothing playing"), texts(activity))
        }
    }

    @Test
    fun lyricSizeIsKeptAndAnUnknownOneIsLarge() {
        prefs("beans.lyricSize" to "HUGE")
        assertEquals(LyricSize.LARGE, LyricSettings.size.value)
        LyricSettings.set(LyricSize.SMALL)
        assertEquals("SMALL", Prefs.string("beans.lyricSize"))
    }

    @Test
    fun aSongPlayedThroughTheServiceResumesOnTheNextStartWithThePlayerOpen() {
        val song = File("src/test/resources/song.wav").toURI().toString()
        launch()
        val controller = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        idle(100)
        controller.get().run { setMediaItem(MediaItem.fromUri(song)); prepare(); play() }
        repeat(10) { Thread.sleep(20); idle(100) }
        controller.get().pause()
        idle(100)
        assertEquals(song, "${PlayerController.currentSong?.localConfiguration?.uri}")
        val kept = Prefs.string("beans.player.position")!!.toLong()
        assertTrue(kept > 0)
        PlayerController.init(app)
        prefs("beans.player.resume" to true, "beans.car.openPlayerOnLaunch" to true, "beans.player.title" to "Song one")
        val activity = launch().get()
        assertEquals(kept, PlayerController.player.currentPosition)
        assertTrue(PlayerController.player.playWhenReady)
        idle(1_300)
        assertEquals(listOf("Song one", "Close"), texts(activity))
    }

    @Test
    fun aBootStartShowsNoSplashAndGoesBackAfterFifteenAndAHalfSeconds() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle(10)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName(app, MainActivity::class.java), started.component)
        prefs("beans.car.autostartBackground" to true)
        val activity = launch(started.getBooleanExtra("fromBoot", false)).get()
        assertEquals(listOf("Nothing playing"), texts(activity))
        idle(16_400)
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        idle(200)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }
}
