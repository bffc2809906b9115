/*
 * Catches HOME presses and decides where they go. In service mode, or without an enabled kiosk
 * package, MainActivity opens at once. In kiosk mode, presses are counted through
 * KioskStateRepository, and five in a row open MainActivity asking for a PIN; fewer send this task
 * to the back.
 */
package com.zalmemex.agent.kiosk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import com.zalmemex.agent.MainActivity
import com.zalmemex.agent.policy.ConfigRepository

class HomeInterceptorActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(0, 0)
        handleHomePress()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest HOME press when the activity is
        // reused.
        setIntent(intent)
        handleHomePress()
    }

    private fun handleHomePress() {
        val state = KioskStateRepository(applicationContext)
        if (state.isServiceMode()) {
            openAgent(showPin = false)
            return
        }

        val config = ConfigRepository(applicationContext).load()
        if (!config.kioskEnabled || config.kioskPackage == null) {
            openAgent(showPin = false)
            return
        }

        // Example: presses at 0, 900, 1800, 2700 and 3600 ms give counts 1 to 5 and open the PIN
        // screen; a 1300 ms pause between any two restarts the count at 1.
        val pressCount = state.registerHomePress(SystemClock.elapsedRealtime(), HOME_PRESS_MAX_GAP_MS)
        Log.i(TAG, "Home press $pressCount of $REQUIRED_HOME_PRESSES")
        if (pressCount >= REQUIRED_HOME_PRESSES) {
            state.resetHomePresses()
            openAgent(showPin = true)
        } else {
            moveTaskToBack(true)
            overridePendingTransition(0, 0)
        }
    }

    private fun openAgent(showPin: Boolean) {
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION
            )
            .putExtra(MainActivity.EXTRA_SHOW_PIN, showPin)
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    private companion object {
        const val TAG = "ZalmemexAgent"
        const val REQUIRED_HOME_PRESSES = 5
        const val HOME_PRESS_MAX_GAP_MS = 1200L
    }
}
