package com.beans.music.ui

import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun isAppInDarkTheme() = isSystemInDarkTheme()

@Composable
fun BeansTheme(content: @Composable () -> Unit) =
    MaterialTheme(if (isAppInDarkTheme()) darkColorScheme() else lightColorScheme(), content = content)

/** Light system bar icons when dark, dark ones when light. */
fun darkThemeEffect(isDark: Boolean, activity: ComponentActivity) =
    activity.enableEdgeToEdge(SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT) { isDark })
