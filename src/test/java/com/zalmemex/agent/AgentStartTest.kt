/*
 * Checks what the agent's main screen does on start. With no kiosk app it waits on the return
 * screen; with one it launches the kiosk in lock-task mode.
 */
package com.zalmemex.agent

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgentStartTest {
    @Test
    fun startWithoutKioskAppWaitsOnReturnScreen() {
        provisionDevice()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.texts().contains("Возврат в приложение…"))
        // Without an installed kiosk app, nothing is launched.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun startLaunchesKioskAppInLockTask() {
        provisionDevice()
        installKiosk()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleMain()
        // The for-result record carries the launch options, which hold the lock-task flag checked
        // below.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(KIOSK, started.intent.component?.packageName)
        assertEquals(Intent.ACTION_MAIN, started.intent.action)
        assertTrue(started.options.getBoolean("android:activity.lockTaskMode"))
        assertTrue(activity.texts().contains("Возврат в приложение…"))
    }
}
