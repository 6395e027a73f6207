/*
 * Runs MainActivity under Robolectric with preferences seeded beforehand, then reads the texts on
 * screen through Compose semantics. launch writes the settings, binds PlaybackService and starts
 * the activity. idle advances the main-looper clock, and texts collects the text of every
 * semantics node. The tests drive app start-up through these helpers and check the resulting
 * texts, toasts and preferences.
 */
package com.beans.music

import android.content.*
import android.os.*
import android.view.*
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.media3.session.*
import com.beans.music.core.Prefs
import com.beans.music.player.*
import com.beans.music.ui.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // System properties starting with "beans." become preferences, so a run can be configured
        // from the command line.
        val activity = launch(System.getProperties().filterKeys { "$it".startsWith("beans.") }, System.getProperty("fromBoot") == "true")
        idle(3_000)
        println((texts(activity) + "Toast: ${ShadowToast.getTextOfLatestToast()}").joinToString("\n"))
    }
}

fun launch(settings: Map<*, *>, fromBoot: Boolean): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val prefs = app.getSharedPreferences("beans", 0).edit()
    // A value parsed strictly as "true" or "false" is stored as a boolean, and anything else as
    // its string. For example, 50 is stored as "50", and a file URI is stored as its text.
    settings.forEach { (k, v) -> "$v".toBooleanStrictOrNull()?.let { prefs.putBoolean("$k", it) } ?: prefs.putString("$k", "$v") }
    prefs.commit()
    // Binding intents aimed at PlaybackService are answered with the service's real binder, so a
    // media controller can connect without a running system.
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java),
        Robolectric.setupService(PlaybackService::class.java).onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
    return Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("fromBoot", fromBoot)).setup().get()
}

/**
 * Advances the main looper's clock, running delayed tasks such as the 1.2 s splash timer.
 */
fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/**
 * Takes the first child of the content view's first child as the Compose root, then lists the text
 * of every node in order.
 */
fun texts(activity: MainActivity) =
    ((activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest)
        .semanticsOwner.getAllSemanticsNodes(false).mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun aBootStartResumesTheKeptSongOpensThePlayerFetchesGoesBackAndKeepsTheLyricSize() {
        val activity = launch(mapOf("beans.player.resume" to true, "beans.car.openPlayerOnLaunch" to true, "beans.car.autostartBackground" to true,
            "beans.player.uri" to File("src/test/resources/song.wav").toURI(), "beans.player.title" to "Song one",
            "beans.lastVersionCode" to 50, "beans.updateUrl" to "file:stubs/version.json", "beans.lx.server" to "file:stubs", "beans.lx.code" to "demo"), true)
        assertTrue(PlayerController.player.playWhenReady)
        // Real sleeps are interleaved with looper idling so that background threads, such as the
        // list fetch, can finish and post their results.
        repeat(40) { Thread.sleep(50); idle(20) }
        assertEquals(listOf("Song one", "Close"), texts(activity))
        assertTrue(ShadowToast.showedToast("Updated to 0.10.10-car") && ShadowToast.showedToast("New version 0.10.11-car"))
        assertEquals(File("stubs/lists/demo").readText(), Prefs.string("beans.lx.lists"))
        // A further 800 ms of looper time passes before the test expects the task to be moved to
        // the back.
        idle(800)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        LyricSettings.set(LyricSize.SMALL)
        assertEquals("SMALL", Prefs.string("beans.lyricSize"))
    }
}

@RunWith(RobolectricTestRunner::class)
class ColdStartTest {
    @Test
    fun theSplashShowsOverHomeThenClosesAndMotionIsReducedAsKept() {
        val activity = launch(mapOf("beans.perf.smooth" to true, "beans.updateUrl" to "file:x"), false)
        assertTrue(Motion.reduced)
        // The splash text comes after the home title, because the splash is drawn over the home
        // screen.
        assertEquals(listOf("Nothing playing", "Beans Music"), texts(activity))
        // 1,300 ms is past the splash's 1,200 ms delay, so the splash has been dismissed.
        idle(1_300)
        assertEquals(listOf("Nothing playing"), texts(activity))
    }
}
