package com.beans.music.ui

import android.graphics.Color
import androidx.activity.*
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.*
import androidx.compose.runtime.Composable

@Composable
fun isAppInDarkTheme() = isSystemInDarkTheme()

@Composable
fun BeansTheme(content: @Composable () -> Unit) =
    MaterialTheme(if (isAppInDarkTheme()) darkColorScheme() else lightColorScheme(), content = content)

fun darkThemeEffect(isDark: Boolean, activity: ComponentActivity) =
    activity.enableEdgeToEdge(SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT) { isDark })
