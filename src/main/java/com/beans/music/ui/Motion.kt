/*
 * Shared motion settings: a reduced-motion flag read from PerfSettings, two spring presets, an
 * ease-out curve, and a mapping from a day count to ring progress.
 */
package com.beans.music.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring

object Motion {
    // 动效减弱:读 PerfSettings.smooth。
    val reduced: Boolean get() = PerfSettings.smooth.value
    // 两种常用弹簧:bouncy 回弹明显,smooth 几乎不回弹。
    fun <T> bouncy(): SpringSpec<T> = spring(dampingRatio = 0.6f, stiffness = 380f)
    fun <T> smooth(): SpringSpec<T> = spring(dampingRatio = 0.9f, stiffness = 400f)
    // ease-out cubic 缓动曲线
    val EaseOutCubic = CubicBezierEasing(0.33f, 1f, 0.68f, 1f)
    val car get() = true
    // 环形进度:终身为满;30 天内按 30 天算,365 天内按 365 天算,超过为满。
    fun ringFraction(days: Int, lifetime: Boolean): Float = when {
        lifetime -> 1f
        days <= 0 -> 0f
        // For example, 15 days gives 0.5, but 31 days moves to the yearly scale and gives about
        // 0.085, so the ring shrinks after day 30.
        days <= 30 -> days / 30f
        days <= 365 -> days / 365f
        else -> 1f
    }
}
