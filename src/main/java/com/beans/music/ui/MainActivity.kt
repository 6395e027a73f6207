/*
 * Launches the car UI: it requests notification permission and the fastest refresh rate at the
 * current resolution, then composes CarRoot with a splash drawn over it on cold starts only. On a
 * fresh creation (no saved state) it may open the player once a song is present, checks an update
 * manifest, shows a toast after a version change, and after a boot launch may send the task to the
 * background. Resuming playback and starting sync run on every onCreate, including recreation. A
 * MediaController future is built in onStart and released in onStop, so the controller exists only
 * while the activity is started.
 */
package com.beans.music.ui

import android.Manifest
import android.content.ComponentName
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.beans.music.BuildConfig
import com.beans.music.core.Prefs
import com.beans.music.player.PlaybackService
import com.beans.music.player.PlayerController
import com.beans.music.sync.LxSyncClient
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.net.URL

class MainActivity : ComponentActivity() {

    /**
     * Non-null only between onStart and onStop; releaseFuture frees the controller whether or not
     * the build has finished.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null

    // Android 13 起显示通知需要 POST_NOTIFICATIONS;结果不处理,拒绝也照常往下走。
    private val notifPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        requestHighestRefreshRate()
        // 开机自启拉起的启动不播开屏
        val fromBoot = intent?.getBooleanExtra("fromBoot", false) == true
        // Guarded by savedInstanceState so rotation or other recreation does not reopen the
        // player.
        if (savedInstanceState == null) openPlayerOnLaunchIfEnabled()
        // False both on recreation and on boot launches, so the splash appears only for a fresh
        // user launch.
        val coldStart = savedInstanceState == null && !fromBoot
        setContent {
            val isDark = isAppInDarkTheme()
            // 亮暗模式变化时交给 darkThemeEffect 处理
            LaunchedEffect(isDark) { darkThemeEffect(isDark, this@MainActivity) }
            BeansTheme {
                // 开屏只在冷启动时出现;配置变更后由 rememberSaveable 保留已关闭的状态
                var splash by rememberSaveable { mutableStateOf(coldStart) }
                // CarRoot 始终组合,开屏作为上层按 splash 叠加
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    CarRoot()
                    if (splash) SplashOverlay { splash = false }
                }
            }
        }
        // Unlike the guarded calls below, these two run again each time the activity is recreated.
        PlayerController.resumePersistedPlaybackIfEnabled()
        LxSyncClient.start()
        if (savedInstanceState == null) lifecycleScope.launch { checkForUpdate() }
        if (savedInstanceState == null) lifecycleScope.launch { showWhatsNewIfUpdated() }
        if (savedInstanceState == null) maybeReturnToBackgroundAfterBoot()
    }

    /** 连接播放服务的 MediaController。 */
    override fun onStart() {
        super.onStart()
        val token = SessionToken(this, ComponentName(this, PlaybackService.serviceClass))
        controllerFuture = MediaController.Builder(this, token).buildAsync()
    }

    override fun onStop() {
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controllerFuture = null
        super.onStop()
    }

    private fun openPlayerOnLaunchIfEnabled() {
        // Off by default, so with the pref unset the player never opens automatically.
        if (!Prefs.bool("beans.car.openPlayerOnLaunch", false)) return
        // 已有当前歌曲→直接打开播放页;否则在协程里稍后处理。
        if (PlayerController.currentSong != null) { PlayerOverlay.open.value = true; return }
        lifecycleScope.launch { openPlayerAfterLaunch() }
    }

    private suspend fun openPlayerAfterLaunch() {
        // withTimeoutOrNull yields null if no song arrives within 10 seconds, and then the overlay
        // stays closed.
        if (withTimeoutOrNull(10_000) { settleAfterBoot() } != null) PlayerOverlay.open.value = true
    }

    /**
     * Suspends until the song flow emits a non-null value, or returns at once if the first value
     * it sees is already non-null.
     */
    private suspend fun settleAfterBoot() = PlayerController.song.first { it != null }

    /**
     * Any failure, such as a network error, malformed JSON or a missing channel or field, is
     * caught by runCatching and dropped, so no toast appears.
     */
    private suspend fun checkForUpdate() = runCatching {
        // A URL stored in Prefs overrides the manifest URL fixed at build time.
        val url = Prefs.string("beans.updateUrl") ?: BuildConfig.UPDATE_MANIFEST_URL
        // Only the network read runs on the IO dispatcher; parsing and the toast run back on
        // lifecycleScope's main thread.
        val entry = JSONObject(withContext(Dispatchers.IO) { URL(url).readText() }).getJSONObject(BuildConfig.UPDATE_CHANNEL)
        // Only a strictly higher code triggers the toast: manifest 42 against installed 41 shows
        // it, and 41 against 41 does not.
        if (entry.getInt("versionCode") > BuildConfig.VERSION_CODE) toast("New version ${entry.getString("versionName")}")
    }

    private fun showWhatsNewIfUpdated() {
        // With nothing stored, kept equals the current code, so a fresh install shows no toast;
        // for example, stored "41" with current 42 does show one.
        val kept = Prefs.string("beans.lastVersionCode")?.toInt() ?: BuildConfig.VERSION_CODE
        if (kept < BuildConfig.VERSION_CODE) toast("Updated to ${BuildConfig.VERSION_NAME}")
        // Written on every fresh start, so the toast appears only on the first launch after an
        // upgrade.
        Prefs.putString("beans.lastVersionCode", "${BuildConfig.VERSION_CODE}")
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    /** 开机自启且开启后台自启时:最多等 15 秒,再过 1.5 秒把任务退回后台。 */
    private fun maybeReturnToBackgroundAfterBoot() {
        if (!intent.getBooleanExtra("fromBoot", false)) return
        if (!Prefs.bool("beans.car.autostartBackground", false)) return
        lifecycleScope.launch {
            // The timeout result is ignored, so the task goes back after at most about 16.5
            // seconds whether or not a song appeared.
            withTimeoutOrNull(15_000) { settleAfterBoot() }
            delay(1_500)
            // Passing true lets the task move even when this activity is not the task root.
            moveTaskToBack(true)
        }
    }

    /** 在与当前分辨率相同的显示模式里选刷新率最高的一个;出错时忽略。 */
    private fun requestHighestRefreshRate() {
        runCatching {
            // API 30+ 用 getDisplay(),更低版本走 windowManager.defaultDisplay。
            @Suppress("DEPRECATION")
            val disp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display else windowManager.defaultDisplay
            // Leaves the window unchanged when no display or current mode is available.
            val cur = disp?.mode ?: return@runCatching
            val supported = disp.supportedModes
            // 只在同分辨率的模式中选,不改分辨率
            val top = supported.filter { it.physicalWidth == cur.physicalWidth && it.physicalHeight == cur.physicalHeight }
                .maxByOrNull { it.refreshRate } ?: return@runCatching
            // Applies when the best mode is more than 1 Hz faster or is just a different mode id,
            // for example 120 Hz against a current 60 Hz at the same size.
            if (top.refreshRate > cur.refreshRate + 1 || top.modeId != cur.modeId) {
                val lp = window.attributes
                // This only asks the system for a mode; assigning the attributes back to the
                // window is what delivers the request.
                lp.preferredDisplayModeId = top.modeId
                window.attributes = lp
            }
        }
    }
}
