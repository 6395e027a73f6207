/*
 * Wraps the player overlay's show animation: progress reads the animated value, covered turns true
 * once that value reaches 1, and composed is kept in Compose state so readers recompose when it
 * changes.
 */
package com.beans.music.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf

/** 播放页浮层状态。 */
class PlayerOverlayState(internal val shown: Animatable<Float, AnimationVector1D>, composed: Boolean) {
    private val composedState = mutableStateOf(composed)
    var composed: Boolean
        get() = composedState.value
        internal set(value) { composedState.value = value }
    /**
     * derivedStateOf notifies readers only when the boolean flips, not on every animation frame.
     */
    private val coveredState = derivedStateOf { shown.value >= 1f }
    val covered: Boolean get() = coveredState.value
    val progress: Float get() = shown.value
}
