/*
 * Drives the kiosk flow through the agent's Compose screens. It covers counting HOME presses on
 * the interceptor, entering the service PIN, the service screen's information and actions, and the
 * timers that end service mode or return to the kiosk. Every test starts provisioned, with the
 * kiosk app installed and a stored kiosk config of version 5. Tests read the screen through the
 * semantics helpers and idle the main looper to advance time.
 */
package com.zalmemex.agent

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import androidx.work.WorkManager
import com.zalmemex.agent.kiosk.HomeInterceptorActivity
import com.zalmemex.agent.kiosk.KioskController
import com.zalmemex.agent.kiosk.KioskStateRepository
import com.zalmemex.agent.policy.ConfigRepository
import com.zalmemex.agent.policy.DevicePolicyConfig
import com.zalmemex.agent.sync.SyncStateRepository
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager

@RunWith(RobolectricTestRunner::class)
class KioskFlowTest {
    private val state get() = KioskStateRepository(app)

    @Before
    fun setUp() {
        provisionDevice()
        installKiosk()
    }

    /**
     * EXTRA_SHOW_PIN opens the agent straight on the PIN screen.
     */
    private fun pinScreen(): ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_SHOW_PIN, true)
    ).setup()

    private fun MainActivity.enter(pin: String) {
        // Each digit is a keypad button whose label is the digit itself.
        pin.forEach { press(it.toString()) }
        press("OK")
    }

    private fun serviceScreen(): ActivityController<MainActivity> =
        pinScreen().also { it.get().enter("7391") }

    /**
     * Each call removes the intent it returns from Robolectric's queue.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** The first HOME press creates the interceptor; each later one, [gapMillis] apart, reaches onNewIntent. */
    private fun pressHome(times: Int, gapMillis: Long): ActivityController<HomeInterceptorActivity> {
        val home = Robolectric.buildActivity(HomeInterceptorActivity::class.java).setup()
        repeat(times - 1) {
            idleMain(gapMillis)
            home.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        }
        return home
    }

    @Test
    fun fiveQuickHomePressesOpenPinScreen() {
        val home = pressHome(4, gapMillis = 1_000)
        // Four presses send the interceptor's task to the back without opening anything.
        assertTrue(shadowOf(home.get()).isTaskMovedToBack)
        assertEquals(null, nextStarted())
        idleMain(1_000)
        home.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        val opened = checkNotNull(nextStarted())
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        // The fifth press within the gaps opens the agent and asks for the PIN.
        assertTrue(opened.getBooleanExtra(MainActivity.EXTRA_SHOW_PIN, false))

        val agent = Robolectric.buildActivity(MainActivity::class.java, opened).setup().get()
        assertTrue(agent.texts().contains("Введите PIN для выхода"))
    }

    @Test
    fun slowPressesStartOverAndServiceModeOrNoKioskOpensAgentDirectly() {
        // Gaps of 1.3 s restart the count, while the 1 s gaps in the test above do not, so five
        // slow presses open nothing.
        pressHome(5, gapMillis = 1_300)
        assertEquals(null, nextStarted())

        state.setServiceMode(enabled = true, timeoutMillis = 60_000)
        pressHome(1, gapMillis = 0)
        // In service mode, a single press opens the agent with the PIN screen off. The default of
        // true means the extra must be present and false.
        assertFalse(checkNotNull(nextStarted()).getBooleanExtra(MainActivity.EXTRA_SHOW_PIN, true))

        state.setServiceMode(enabled = false)
        // With DEFAULT stored, the service screen reports no kiosk app configured, and a single
        // press also opens the agent without the PIN.
        ConfigRepository(app).save(DevicePolicyConfig.DEFAULT)
        pressHome(1, gapMillis = 0)
        assertFalse(checkNotNull(nextStarted()).getBooleanExtra(MainActivity.EXTRA_SHOW_PIN, true))
    }

    @Test
    fun rightPinEntersServiceModeAndLiftsKioskLock() {
        val activity = pinScreen().get()
        // Opening the agent has already applied the kiosk lock to both packages.
        assertArrayEquals(arrayOf(app.packageName, KIOSK), dpm.getLockTaskPackages(admin))
        activity.enter("7391")
        assertTrue(state.isServiceMode())
        assertTrue(activity.texts().contains("Сервисный режим"))
        // Service mode empties the lock-task list but keeps the interceptor as home.
        assertArrayEquals(arrayOf<String>(), dpm.getLockTaskPackages(admin))
        val filters = mutableListOf<IntentFilter>()
        val homes = mutableListOf<ComponentName>()
        shadowOf(app.packageManager).getPersistentPreferredActivities(filters, homes, app.packageName)
        assertEquals(listOf(ComponentName(app, HomeInterceptorActivity::class.java)), homes)
    }

    @Test
    @Config(shadows = [RefusedGlobalSettings::class])
    fun kioskExitOpensSystemHomeWhenPolicyControlIsRefused() {
        val activity = pinScreen().get()
        // With the shadow refusing global settings, exiting still falls back to a plain HOME
        // intent.
        KioskController(activity).exit(openSystemHome = true)
        idleMain(300)
        assertEquals(setOf(Intent.CATEGORY_HOME), nextStarted()?.categories)
    }

    @Test
    fun keypadEditsPinUpToItsLengthAndCancelReturnsToKiosk() {
        val activity = pinScreen().get()
        "12345".forEach { activity.press(it.toString()) }
        // The fifth digit is ignored because the PIN field holds four.
        assertTrue(activity.texts().contains("●●●●"))
        activity.press("⌫")
        assertTrue(activity.texts().contains("●●●"))
        // Cancel shows the return screen and launches the kiosk app.
        activity.press("Отмена")
        assertTrue(activity.texts().contains("Возврат в приложение…"))
        assertEquals(KIOSK, nextStarted()?.component?.packageName)

        val again = pinScreen().get()
        // The back press on the PIN screen behaves like Cancel.
        again.onBackPressedDispatcher.onBackPressed()
        idleMain()
        assertTrue(again.texts().contains("Возврат в приложение…"))
    }

    @Test
    fun wrongPinsCountToThreeThenReturnToKiosk() {
        val activity = pinScreen().get()
        activity.enter("1111")
        assertTrue(activity.texts().contains("Неверный PIN (1/3)"))
        activity.enter("2222")
        activity.enter("3333")
        assertTrue(activity.texts().contains("Слишком много попыток. Возврат в киоск"))
        // The third wrong PIN shows the message without launching anything yet.
        assertEquals(null, nextStarted())
        // After 1.5 s, the return to the kiosk has happened.
        idleMain(1_500)
        assertTrue(activity.texts().contains("Возврат в приложение…"))
        assertEquals(KIOSK, nextStarted()?.component?.packageName)
        assertFalse(state.isServiceMode())
    }

    @Test
    fun serviceScreenShowsDeviceConfigAndSyncInfoAndRefreshes() {
        val activity = serviceScreen().get()
        val texts = activity.texts()
        // The expected values come from the fixtures: Robolectric's SDK level, version 5 of the
        // stored config, the kiosk's versionName 2.0 and no sync recorded yet.
        listOf(
            "Android: 15",
            "Версия агента: 1.0",
            "Приложение киоска: $KIOSK",
            "Версия приложения: 2.0",
            "Версия конфигурации: 5",
            "Последняя синхронизация: ещё не выполнялась",
            "Сервер: https://agent-config.example/agent/config.json",
            "Автовозврат в киоск через 9 мин",
        ).forEach { assertTrue(it, texts.contains(it)) }
        // For device, ID and network, any value other than the dash placeholder is enough.
        assertTrue(texts.any { it.startsWith("Устройство: ") && !it.endsWith("—") })
        assertTrue(texts.any { it.startsWith("ID устройства: ") && !it.endsWith("—") })
        assertTrue(texts.any { it.startsWith("Сеть: ") && !it.endsWith("—") })

        SyncStateRepository(app).recordFailure(IllegalStateException("Server returned HTTP 500"))
        // The screen picks up the recorded failure on its own within 15 s of main-looper time.
        idleMain(15_000)
        assertTrue(activity.texts().any { it.startsWith("Последняя синхронизация: ошибка: ") && it.endsWith("HTTP 500") })
    }

    @Test
    fun serviceActionsOpenSettingsStopKioskSyncAndReboot() {
        val activity = serviceScreen().get()
        // Drops one earlier started intent, so the checks below see only the buttons' intents.
        nextStarted()
        // The Wi‑Fi label uses a non-breaking hyphen to match the button's text.
        mapOf(
            "Настройки Wi\u2011Fi" to Settings.ACTION_WIFI_SETTINGS,
            "Настройки SIM / APN" to Settings.ACTION_APN_SETTINGS,
            "Настройки VPN" to Settings.ACTION_VPN_SETTINGS,
            "Все системные настройки" to Settings.ACTION_SETTINGS,
        ).forEach { (button, action) ->
            activity.press(button)
            assertEquals(action, nextStarted()?.action)
        }
        activity.press("Сведения о приложении киоска")
        // App details are opened for the kiosk package through a package: URI.
        assertEquals("package:$KIOSK", nextStarted()?.dataString)
        activity.press("Остановить приложение киоска")
        // Stopping the kiosk goes through ActivityManager's background-process kill for that
        // package.
        assertEquals(KIOSK, shadowOf(app.getSystemService(ActivityManager::class.java)).backgroundPackage)
        assertTrue(activity.texts().contains("Приложение киоска остановлено. Вернитесь в киоск, чтобы запустить его снова"))

        val work = WorkManager.getInstance(app)
        val before = work.getWorkInfosForUniqueWork("immediate-config-sync").get().single().id
        activity.press("Синхронизировать сейчас")
        assertTrue(activity.texts().contains("Синхронизация запущена…"))
        // A new work id shows that the button enqueued a fresh immediate sync.
        assertFalse(before == work.getWorkInfosForUniqueWork("immediate-config-sync").get().last().id)

        activity.press("Перезагрузить планшет")
        assertTrue(activity.texts().contains("Перезагрузить планшет прямо сейчас?"))
        activity.press("Нет")
        assertFalse(activity.texts().contains("Перезагрузить планшет прямо сейчас?"))
        activity.press("Перезагрузить планшет")
        // Confirming closes the dialog and shows no failure message.
        activity.press("Да")
        assertFalse(activity.texts().contains("Перезагрузить планшет прямо сейчас?"))
        assertFalse(activity.texts().contains("Не удалось перезагрузить планшет"))

        // With DEFAULT stored, no kiosk app is configured, and stopping reports that instead.
        ConfigRepository(app).save(DevicePolicyConfig.DEFAULT)
        activity.press("Остановить приложение киоска")
        assertTrue(activity.texts().contains("Приложение киоска не настроено"))
    }

    @Test
    fun bothReturnButtonsEndServiceMode() {
        // Two buttons carry this label; the index picks the first and then the second.
        for (button in 0..1) {
            val activity = serviceScreen().get()
            nextStarted()
            activity.press("Вернуться в киоск", button)
            assertFalse(state.isServiceMode())
            assertTrue(activity.texts().contains("Возврат в приложение…"))
            assertEquals(KIOSK, nextStarted()?.component?.packageName)
        }
    }

    @Test
    fun serviceWindowSurvivesRecreationAndEndsAfterTenMinutes() {
        val controller = serviceScreen()
        // Recreation keeps the service screen, so its state is not tied to the activity instance.
        controller.recreate()
        val activity = controller.get()
        assertTrue(activity.texts().contains("Сервисный режим"))
        idleMain(10 * 60_000L)
        assertFalse(state.isServiceMode())
        assertTrue(activity.texts().contains("Возврат в приложение…"))
    }
}

/** A device's rule that Robolectric lacks: policy_control is not a global setting a device owner may write. */
@Implements(DevicePolicyManager::class)
class RefusedGlobalSettings : ShadowDevicePolicyManager() {
    @Implementation
    protected fun setGlobalSetting(admin: ComponentName, setting: String, value: String?) {
        // Throws for any setting name, not only policy_control.
        throw SecurityException("Permission denial: device owners cannot update $setting")
    }
}
