package com.lanvotro.lite

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Declares the ComponentActivity that the compose test rules start (the app's manifest doesn't),
 * and runs [onActivityGone] once that activity is gone, e.g. to close the screens' database.
 */
class HostActivityRule(private val onActivityGone: () -> Unit = {}) : ExternalResource() {
    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    }

    override fun after() = onActivityGone()
}
