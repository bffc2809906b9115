/*
 * Robolectric tests of KioskStateRepository's home-press counter and service-mode deadline. Each
 * test drives one shared repository instance through an ordered run of calls and checks the result
 * after each step.
 */
package com.zalmemex.agent

import com.zalmemex.agent.kiosk.KioskStateRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KioskStateRulesTest {
    private val state = KioskStateRepository(app)

    @Test
    fun homePressesCountWithinTheGapAndRestartAfterItOrAReset() {
        // With a gap of 1200, a press at 6200 lies exactly 1200 after 5000 and still counts as 2,
        // while 7401 is 1201 after 6200 and restarts the count at 1.
        assertEquals(1, state.registerHomePress(5_000, 1_200))
        assertEquals(2, state.registerHomePress(6_200, 1_200))
        assertEquals(1, state.registerHomePress(7_401, 1_200))
        assertEquals(2, state.registerHomePress(7_500, 1_200))
        state.resetHomePresses()
        assertEquals(1, state.registerHomePress(7_600, 1_200))
    }

    @Test
    fun serviceModeExpiresOnlyWithAPassedDeadline() {
        // Enabling with no timeout gives no deadline: the mode never expires and reports 0
        // remaining.
        state.setServiceMode(enabled = true)
        assertFalse(state.isServiceModeExpired())
        assertEquals(0L, state.serviceModeRemainingMillis())

        state.setServiceMode(enabled = true, timeoutMillis = 60_000)
        assertFalse(state.isServiceModeExpired())
        assertTrue(state.serviceModeRemainingMillis() in 1..60_000)

        state.setServiceMode(enabled = true, timeoutMillis = 1)
        // The sleep lets the 1 ms deadline pass before expiry is checked.
        Thread.sleep(5)
        assertTrue(state.isServiceModeExpired())
        // Disabling clears the passed deadline, so the mode no longer reads as expired.
        state.setServiceMode(enabled = false)
        assertFalse(state.isServiceModeExpired())
    }
}
