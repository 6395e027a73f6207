package com.beans.music.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.beans.music.player.PlayerController
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

object PlayerOverlay {
    val open = MutableStateFlow(false)
}

/** The home screen's now-playing bar, with the player page over it. */
@Composable
fun CarRoot() {
    val song by PlayerController.song.collectAsState()
    val title = song?.mediaMetadata?.title?.toString() ?: "Nothing playing"
    val open by PlayerOverlay.open.collectAsState()
    val page = remember { PlayerOverlayState(Animatable(if (open) 1f else 0f), open) }
    LaunchedEffect(open) {
        val target = if (open) 1f else 0f
        if (open) page.composed = true
        if (Motion.reduced) page.shown.snapTo(target) else page.shown.animateTo(target, Motion.smooth())
        page.composed = open
    }
    Surface(Modifier.fillMaxSize()) {
        Box(Modifier.safeDrawingPadding()) {
            if (!page.covered) Text(title, Modifier.align(Alignment.BottomStart).clickable { PlayerOverlay.open.value = true }.padding(24.dp))
            if (page.composed) Column(
                Modifier.fillMaxSize().graphicsLayer { translationY = (1 - page.progress) * size.height }
                    .background(MaterialTheme.colorScheme.secondaryContainer).padding(24.dp)
            ) {
                Text(title, style = MaterialTheme.typography.headlineMedium)
                Button({ PlayerOverlay.open.value = false }) { Text("Close") }
            }
        }
    }
}

@Composable
fun SplashOverlay(onDone: () -> Unit) {
    LaunchedEffect(Unit) { delay(1_200); onDone() }
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.primary), Alignment.Center) {
        Text("Beans Music", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.displaySmall)
    }
}
