/*
 * Sets up the app's single Compose screen: it schedules sync, keeps the display awake, draws edge
 * to edge and hosts WoloApp with the application's shared repository. The dark-theme choice is
 * read from private shared preferences (dark by default), kept in saveable state and written back
 * on each toggle. The other lifecycle callbacks only log transitions under one tag.
 */
package com.lanvotro.lite

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lanvotro.lite.sync.SyncScheduler
import com.lanvotro.lite.ui.WoloApp
import com.lanvotro.lite.ui.theme.WoloTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every onCreate, so it repeats after each recreation, such as a rotation.
        SyncScheduler.ensureScheduled(this)
        // Keep the screen on while this activity is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enableEdgeToEdge()
        // The cast throws ClassCastException unless the manifest names WoloApplication as the
        // application class.
        val repository = (application as WoloApplication).repository
        val uiPreferences = getSharedPreferences("wolo_ui_preferences", Context.MODE_PRIVATE)
        setContent {
            // Preferences seed the value only on first composition; after a recreation the saved
            // state is restored instead.
            var darkTheme by rememberSaveable {
                mutableStateOf(uiPreferences.getBoolean("dark_theme", true))
            }
            WoloTheme(
                darkTheme = darkTheme,
                onDarkThemeChange = { enabled ->
                    darkTheme = enabled
                    uiPreferences.edit().putBoolean("dark_theme", enabled).apply()
                }
            ) {
                // Edge-to-edge lets content draw under the system bars, so safeDrawingPadding
                // keeps the app clear of them.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .safeDrawingPadding(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    WoloApp(repository)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        Log.i("WOLO_TASK", "MAIN_ACTIVITY_ON_START")
    }

    override fun onResume() {
        super.onResume()
        Log.i("WOLO_TASK", "MAIN_ACTIVITY_ON_RESUME")
    }

    override fun onPause() {
        Log.i("WOLO_TASK", "MAIN_ACTIVITY_ON_PAUSE")
        super.onPause()
    }

    override fun onStop() {
        Log.i("WOLO_TASK", "MAIN_ACTIVITY_ON_STOP")
        super.onStop()
    }

    override fun onDestroy() {
        // The flags tell a configuration-change recreation apart from a real finish.
        Log.w(
            "WOLO_TASK",
            "MAIN_ACTIVITY_ON_DESTROY changingConfig=$isChangingConfigurations finishing=$isFinishing"
        )
        super.onDestroy()
    }
}
