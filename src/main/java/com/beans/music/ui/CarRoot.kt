package com.beans.music.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import com.beans.music.player.PlayerController
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

object PlayerOverlay {
    val open = MutableStateFlow(false)
}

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
        if (!page.covered) TextButton({ PlayerOverlay.open.value = true }, Modifier.safeDrawingPadding().wrapContentSize(Alignment.BottomStart)) { Text(title) }
        if (page.composed) Surface(
            Modifier.graphicsLayer { translationY = (1 - page.progress) * size.height },
            color = MaterialTheme.colorScheme.secondaryContainer
        ) {
            Column(Modifier.safeDrawingPadding()) {
                Text(title)
                Button({ PlayerOverlay.open.value = false }) { Text("Close") }
            }
        }
    }
}

@Composable
fun SplashOverlay(onDone: () -> Unit) {
    LaunchedEffect(Unit) { delay(1_200); onDone() }
    Surface(color = MaterialTheme.colorScheme.primary) { Text("Beans Music", Modifier.wrapContentSize()) }
}
