/*
 * Provides the theme, splash and car-mode root screen. The root shows the current song title in a
 * bottom button that opens a full player page sliding up from below. Two flows drive this:
 * PlayerOverlay.open holds the request to open, and PlayerController.song holds the title.
 * PerfSettings reads its stored flag once, when the object is first used.
 */
package com.beans.music.ui

import android.graphics.Color
import androidx.activity.*
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.graphics.graphicsLayer
import com.beans.music.core.Prefs
import com.beans.music.player.PlayerController
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

object PlayerOverlay {
    val open = MutableStateFlow(false)
}

object PerfSettings {
    /**
     * The value is read once, on first access, so Prefs.init must already have run.
     */
    val smooth = MutableStateFlow(Prefs.bool("beans.perf.smooth", false))
}

@Composable
fun isAppInDarkTheme() = isSystemInDarkTheme()

@Composable
fun BeansTheme(content: @Composable () -> Unit) =
    MaterialTheme(if (isAppInDarkTheme()) darkColorScheme() else lightColorScheme(), content = content)

fun darkThemeEffect(isDark: Boolean, activity: ComponentActivity) =
    activity.enableEdgeToEdge(SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT) { isDark })

@Composable
fun SplashOverlay(onDone: () -> Unit) {
    // onDone fires 1.2 s after the splash enters composition.
    LaunchedEffect(Unit) { delay(1_200); onDone() }
    Surface(color = MaterialTheme.colorScheme.primary) { Text("Beans Music", Modifier.wrapContentSize()) }
}

@Composable
fun CarRoot() {
    val song by PlayerController.song.collectAsState()
    val title = song?.mediaMetadata?.title?.toString() ?: "Nothing playing"
    val open by PlayerOverlay.open.collectAsState()
    val page = remember { PlayerOverlayState(Animatable(0f), false) }
    // The page is composed before it slides in. It stays composed until the closing animation
    // ends, and only then is it dropped, so it never vanishes mid-slide.
    LaunchedEffect(open) {
        val target = if (open) 1f else 0f
        if (open) page.composed = true
        // With reduced motion the page jumps straight to fully shown or fully hidden.
        if (Motion.reduced) page.shown.snapTo(target) else page.shown.animateTo(target, Motion.smooth())
        page.composed = open
    }
    Surface(Modifier.fillMaxSize()) {
        // The bottom title button is left out while the page covers the screen.
        if (!page.covered) TextButton({ PlayerOverlay.open.value = true }, Modifier.wrapContentSize(Alignment.BottomStart)) { Text(title) }
        // The page is shifted down by (1 − progress) × height. With progress 0.25 and a height of
        // 800 px, it sits 600 px lower.
        if (page.composed) Surface(
            Modifier.graphicsLayer { translationY = (1 - page.progress) * size.height },
            color = MaterialTheme.colorScheme.secondaryContainer
        ) {
            Column {
                Text(title)
                Button({ PlayerOverlay.open.value = false }) { Text("Close") }
            }
        }
    }
}
