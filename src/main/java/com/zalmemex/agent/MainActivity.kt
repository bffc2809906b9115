/*
 * Runs the agent's single activity, which keeps the device in a kiosk app and offers a
 * PIN-protected service mode. On creation it applies the stored policy, schedules config sync and
 * picks one of three screens: the service session already stored in KioskStateRepository, the PIN
 * keypad when launched with EXTRA_SHOW_PIN, or a waiting screen that relaunches the kiosk. A
 * correct PIN records a timed service session, exits the kiosk and starts two main-thread timers:
 * one ends the session and one refreshes the device info every 15 seconds. Compose state fields in
 * the activity drive AgentScreen, which sends user actions back through callbacks, and resumeKiosk
 * tears the session down and hands control back to returnToKiosk.
 */
package com.zalmemex.agent

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalmemex.agent.admin.ZalmemexDeviceAdminReceiver
import com.zalmemex.agent.kiosk.KioskController
import com.zalmemex.agent.kiosk.KioskStateRepository
import com.zalmemex.agent.policy.ConfigRepository
import com.zalmemex.agent.policy.DevicePolicyConfig
import com.zalmemex.agent.policy.PolicyManager
import com.zalmemex.agent.sync.ConfigSyncScheduler
import com.zalmemex.agent.sync.ConfigUrlRepository
import com.zalmemex.agent.sync.SyncStateRepository
import com.zalmemex.agent.ui.theme.ZalmemexAgentTheme
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

class MainActivity : ComponentActivity() {

    /**
     * All delayed work (kiosk return, session timeout, info refresh, post-sync refresh) goes
     * through this one main-looper handler, so every callback runs on the UI thread and onDestroy
     * can cancel all of it in one call.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var configRepository: ConfigRepository
    private lateinit var kioskController: KioskController
    private lateinit var kioskStateRepository: KioskStateRepository
    /**
     * These mutableStateOf fields are read by the setContent lambda, so assigning any of them
     * recomposes AgentScreen; the activity is the only writer.
     */
    private var screenMode by mutableStateOf(ScreenMode.WAITING)
    private var enteredPin by mutableStateOf("")
    private var pinError by mutableStateOf<String?>(null)
    /**
     * This is a plain field because the count reaches the UI only through the pinError text; it
     * lives only as long as this activity instance and is not persisted.
     */
    private var failedPinAttempts = 0
    private var serviceInfo by mutableStateOf(ServiceInfo.EMPTY)
    private var showRebootConfirmation by mutableStateOf(false)

    /**
     * These are fixed Runnable instances so that handler.removeCallbacks can find and cancel
     * exactly the pending post.
     */
    private val returnToKioskRunnable = Runnable { returnToKiosk() }
    private val serviceTimeoutRunnable = Runnable { resumeKiosk() }
    /**
     * This refresh loop re-posts itself every SERVICE_INFO_REFRESH_MS while service mode is stored
     * as on, stops silently once it is off, and calls resumeKiosk when the stored session has
     * expired, so it also acts as a second timeout check.
     */
    private val serviceRefreshRunnable = object : Runnable {
        override fun run() {
            if (!kioskStateRepository.isServiceMode()) return
            if (kioskStateRepository.isServiceModeExpired()) {
                resumeKiosk()
            } else {
                refreshServiceInfo()
                handler.postDelayed(this, SERVICE_INFO_REFRESH_MS)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        configRepository = ConfigRepository(applicationContext)
        kioskController = KioskController(this)
        kioskStateRepository = KioskStateRepository(applicationContext)
        // The stored policy is applied before any screen is chosen, so restrictions are in place
        // even if the PIN or service screen is shown first.
        PolicyManager(applicationContext).apply(configRepository.load())
        ConfigSyncScheduler.schedule(applicationContext)
        setContent {
            ZalmemexAgentTheme {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    AgentScreen(
                        mode = screenMode,
                        enteredPin = enteredPin,
                        pinError = pinError,
                        onDigit = ::appendPinDigit,
                        onDelete = ::deletePinDigit,
                        onSubmitPin = ::submitPin,
                        onCancelPin = ::returnToKiosk,
                        onResumeKiosk = ::resumeKiosk,
                        serviceInfo = serviceInfo,
                        showRebootConfirmation = showRebootConfirmation,
                        onOpenWifiSettings = { openSettings(Settings.ACTION_WIFI_SETTINGS) },
                        onOpenApnSettings = { openSettings(Settings.ACTION_APN_SETTINGS) },
                        onOpenVpnSettings = { openSettings(Settings.ACTION_VPN_SETTINGS) },
                        onOpenSystemSettings = { openSettings(Settings.ACTION_SETTINGS) },
                        onOpenKioskAppSettings = ::openKioskAppSettings,
                        onRestartKioskApp = ::restartKioskApp,
                        onSyncNow = ::syncConfigurationNow,
                        onRequestReboot = { showRebootConfirmation = true },
                        onCancelReboot = { showRebootConfirmation = false },
                        onConfirmReboot = ::rebootDevice,
                        modifier = Modifier.padding(innerPadding)
                    )
                }
            }
        }

        // Service mode is checked first: a recreated activity keeps the intent that opened the PIN.
        if (kioskStateRepository.isServiceMode()) {
            enterExistingServiceMode()
        } else if (intent.getBooleanExtra(EXTRA_SHOW_PIN, false)) {
            showPinScreen()
        } else {
            // This is posted rather than called, so returnToKiosk runs on a later main-loop pass
            // after onCreate returns; showPinScreen removes this runnable, so a PIN request that
            // arrives first cancels the pending kiosk launch.
            handler.post(returnToKioskRunnable)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces what getIntent returns, and removing the extra afterwards means later
        // reads of this intent no longer see the PIN request.
        setIntent(intent)
        if (intent.getBooleanExtra(EXTRA_SHOW_PIN, false)) {
            showPinScreen()
            intent.removeExtra(EXTRA_SHOW_PIN)
        }
    }

    override fun onResume() {
        super.onResume()
        // A config sync is requested on every resume, not only at creation.
        ConfigSyncScheduler.syncNow(applicationContext)
        // Timers are rebuilt from the stored deadline on each resume, so a session that ran out
        // while the activity was in the background ends here instead of waiting for a stale post.
        if (kioskStateRepository.isServiceMode()) {
            if (kioskStateRepository.isServiceModeExpired()) {
                resumeKiosk()
            } else {
                refreshServiceInfo()
                scheduleServiceTimeout()
                scheduleServiceRefresh()
            }
        }
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun showPinScreen() {
        // The pending kiosk launch is cancelled first; otherwise a return posted from onCreate or
        // after too many PIN failures would pull the user off the keypad.
        handler.removeCallbacks(returnToKioskRunnable)
        enteredPin = ""
        pinError = null
        screenMode = ScreenMode.PIN
    }

    fun returnToKiosk() {
        handler.removeCallbacks(returnToKioskRunnable)
        enteredPin = ""
        pinError = null
        // While a service session is stored as active, returning never relaunches the kiosk; it
        // only shows the service screen, so the PIN keypad's cancel and late kiosk-return posts
        // land back in SERVICE.
        if (kioskStateRepository.isServiceMode()) {
            screenMode = ScreenMode.SERVICE
            return
        }

        screenMode = ScreenMode.WAITING
        val config = configRepository.load()
        // The latest config is reloaded and reapplied on each return, so a config synced during
        // the session takes effect before the kiosk restarts.
        PolicyManager(applicationContext).apply(config)
        // A false result leaves the WAITING screen up and reuses pinError, which AgentScreen also
        // shows in WAITING mode, to report the failed start.
        if (!kioskController.start(config)) {
            pinError = "Не удалось запустить приложение киоска"
        }
    }

    fun appendPinDigit(digit: Int) {
        // Input is capped at the length of the current PIN: with PIN "1234" the fifth and later
        // taps are ignored, so the user can never type past the expected length.
        val requiredPin = currentServicePin()
        if (enteredPin.length < requiredPin.length) {
            enteredPin += digit.toString()
            pinError = null
        }
    }

    fun deletePinDigit() {
        // dropLast(1) on an empty string returns an empty string, so delete is harmless when
        // nothing has been typed.
        enteredPin = enteredPin.dropLast(1)
        pinError = null
    }

    fun submitPin() {
        val servicePin = currentServicePin()
        if (enteredPin == servicePin) {
            failedPinAttempts = 0
            enteredPin = ""
            // Активируем окно сервиса до выхода из киоска.
            kioskStateRepository.setServiceMode(enabled = true, timeoutMillis = SERVICE_MODE_TIMEOUT_MS)
            screenMode = ScreenMode.SERVICE
            kioskController.exit()
            PolicyManager(applicationContext).apply(configRepository.load())
            refreshServiceInfo()
            scheduleServiceTimeout()
            scheduleServiceRefresh()
            // The agent is brought back to the front so the service screen is visible once the
            // kiosk has been exited.
            bringAgentToFront()
        } else {
            // Worked example with MAX_PIN_ATTEMPTS 3: the first two wrong PINs show 1/3 and 2/3;
            // the third replaces that message, resets the counter to 0 and posts returnToKiosk
            // after 1.5 s.
            failedPinAttempts += 1
            enteredPin = ""
            pinError = "Неверный PIN ($failedPinAttempts/${MAX_PIN_ATTEMPTS})"
            if (failedPinAttempts >= MAX_PIN_ATTEMPTS) {
                pinError = "Слишком много попыток. Возврат в киоск"
                failedPinAttempts = 0
                handler.postDelayed(returnToKioskRunnable, PIN_FAILURE_DELAY_MS)
            }
        }
    }

    /**
     * The config is reloaded on every call, so appendPinDigit and submitPin each compare against
     * the newest PIN; a blank stored PIN falls back to DevicePolicyConfig.DEFAULT_SERVICE_PIN.
     */
    private fun currentServicePin(): String {
        // Берём последний сохранённый конфиг, чтобы новый PIN действовал сразу.
        return configRepository.load()
            .servicePin
            .ifBlank { DevicePolicyConfig.DEFAULT_SERVICE_PIN }
    }

    /**
     * This is the single exit from service mode: both timers are cancelled, the reboot prompt is
     * reset, the stored flag is cleared, and then the posted returnToKiosk, now seeing service
     * mode off, relaunches the kiosk.
     */
    fun resumeKiosk() {
        handler.removeCallbacks(serviceTimeoutRunnable)
        handler.removeCallbacks(serviceRefreshRunnable)
        showRebootConfirmation = false
        kioskStateRepository.setServiceMode(enabled = false)
        screenMode = ScreenMode.WAITING
        handler.post(returnToKioskRunnable)
    }

    /**
     * This resumes a session recorded before the activity was recreated; an expired one is ended
     * at once instead of being shown.
     */
    private fun enterExistingServiceMode() {
        if (kioskStateRepository.isServiceModeExpired()) {
            resumeKiosk()
            return
        }
        if (kioskStateRepository.serviceModeRemainingMillis() == 0L) {
            // Срок сеанса не сохранён — начинаем новое окно сервиса.
            kioskStateRepository.setServiceMode(enabled = true, timeoutMillis = SERVICE_MODE_TIMEOUT_MS)
        }
        // The screen is set here without the kiosk exit or bringAgentToFront that submitPin
        // performs.
        screenMode = ScreenMode.SERVICE
        refreshServiceInfo()
        scheduleServiceTimeout()
        scheduleServiceRefresh()
    }

    private fun scheduleServiceTimeout() {
        handler.removeCallbacks(serviceTimeoutRunnable)
        // The delay comes from the stored remaining time, not the full ten minutes: with 4 minutes
        // left the timeout fires in 240 000 ms.
        val remaining = kioskStateRepository.serviceModeRemainingMillis()
        // With nothing remaining no timeout is posted, leaving the expiry checks in
        // serviceRefreshRunnable and onResume as the way back.
        if (remaining > 0) {
            handler.postDelayed(serviceTimeoutRunnable, remaining)
        }
    }

    private fun scheduleServiceRefresh() {
        handler.removeCallbacks(serviceRefreshRunnable)
        handler.postDelayed(serviceRefreshRunnable, SERVICE_INFO_REFRESH_MS)
    }

    private fun openSettings(action: String) {
        // FLAG_ACTIVITY_NEW_TASK opens the settings screen in its own task; runCatching catches
        // any exception from startActivity, such as a missing settings activity, and turns it into
        // a message on the service screen.
        runCatching { startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { serviceInfo = serviceInfo.copy(message = "Раздел настроек недоступен") }
    }

    fun openKioskAppSettings() {
        val packageName = configRepository.load().kioskPackage
        if (packageName == null) {
            serviceInfo = serviceInfo.copy(message = "Приложение киоска не настроено")
            return
        }
        // The "package:" URI selects which app's details page the settings screen opens.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
        runCatching { startActivity(intent) }
            .onFailure { serviceInfo = serviceInfo.copy(message = "Сведения о приложении недоступны") }
    }

    private fun bringAgentToFront() {
        // REORDER_TO_FRONT moves the existing instance forward and SINGLE_TOP delivers the intent
        // to onNewIntent; since it has no EXTRA_SHOW_PIN, the PIN screen is not reopened.
        startActivity(
            Intent(this, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION
            )
        )
        // Zero enter and exit animations, together with FLAG_ACTIVITY_NO_ANIMATION, make the
        // switch back to the agent instant.
        overridePendingTransition(0, 0)
    }

    fun restartKioskApp() {
        val packageName = configRepository.load().kioskPackage
        if (packageName == null) {
            serviceInfo = serviceInfo.copy(message = "Приложение киоска не настроено")
            return
        }
        // Останавливаем фоновый процесс приложения киоска.
        val activityManager = getSystemService(ActivityManager::class.java)
        // killBackgroundProcesses does not relaunch the app; the kiosk starts again only when
        // returnToKiosk calls kioskController.start.
        activityManager.killBackgroundProcesses(packageName)
        serviceInfo = serviceInfo.copy(
            message = "Приложение киоска остановлено. Вернитесь в киоск, чтобы запустить его снова"
        )
    }

    fun syncConfigurationNow() {
        ConfigSyncScheduler.syncNow(applicationContext)
        serviceInfo = serviceInfo.copy(message = "Синхронизация запущена…")
        // The function reference creates a new Runnable on each call, so this post cannot be
        // removed on its own; only onDestroy's removeCallbacksAndMessages(null) cancels it. The 2
        // s delay gives the sync time to record its state before the refresh reads it.
        handler.postDelayed(::refreshServiceInfo, SYNC_STATUS_REFRESH_DELAY_MS)
    }

    fun rebootDevice() {
        // The prompt is hidden before the reboot is attempted, so a failure shows the message with
        // the normal reboot button.
        showRebootConfirmation = false
        val devicePolicyManager = getSystemService(DevicePolicyManager::class.java)
        runCatching {
            // DevicePolicyManager.reboot requires the app to be device owner and throws
            // SecurityException otherwise; runCatching turns that into an on-screen message.
            devicePolicyManager.reboot(ZalmemexDeviceAdminReceiver.componentName(this))
        }.onFailure {
            serviceInfo = serviceInfo.copy(message = "Не удалось перезагрузить планшет")
        }
    }

    private fun refreshServiceInfo() {
        // Every value is read afresh from the repositories and system services on each call, so
        // the screen reflects the current config, sync state and network.
        val config = configRepository.load()
        val syncState = SyncStateRepository(applicationContext).load()
        val connectivity = getSystemService(ConnectivityManager::class.java)
        val activeNetwork = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        // Validation is tested before transport type, so a Wi-Fi link without validated internet
        // is reported as connected without internet access, not as Wi-Fi.
        val networkLabel = when {
            activeNetwork == null -> "нет подключения"
            !activeNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ->
                "подключено без доступа в интернет"
            activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                "Wi‑Fi, интернет доступен"
            activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                "мобильная сеть, интернет доступен"
            else -> "интернет доступен"
        }
        val agentVersion = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        // "Not installed" is shown in three cases: no configured package, getPackageInfo throwing
        // because the package is absent, or the package having no versionName.
        val kioskVersion = config.kioskPackage?.let { packageName ->
            runCatching { packageManager.getPackageInfo(packageName, 0).versionName }
                .getOrNull() ?: "не установлено"
        } ?: "не установлено"
        // An attemptedAt of 0 is treated as no sync attempt yet; otherwise the time is formatted
        // in the device locale and, on failure, followed by the stored error.
        val syncLabel = if (syncState.attemptedAt == 0L) {
            "ещё не выполнялась"
        } else {
            val formattedDate = DateFormat.getDateTimeInstance()
                .format(Date(syncState.attemptedAt))
            if (syncState.successful) "успешно: $formattedDate"
            else "ошибка: $formattedDate — ${syncState.error.orEmpty()}"
        }
        // toMinutes truncates, and coerceAtLeast(1) keeps the label above zero: 9 min 59 s shows
        // "9 мин", and 30 s shows "1 мин" instead of "0 мин".
        val remainingMinutes = TimeUnit.MILLISECONDS.toMinutes(
            kioskStateRepository.serviceModeRemainingMillis()
        ).coerceAtLeast(1)

        // message is set to null, so each refresh, including the 15 s loop, clears any earlier
        // action message such as a settings or reboot failure.
        serviceInfo = ServiceInfo(
            device = "${Build.MANUFACTURER} ${Build.MODEL}",
            androidVersion = Build.VERSION.RELEASE,
            deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID),
            agentVersion = agentVersion,
            kioskPackage = config.kioskPackage ?: "не настроено",
            kioskVersion = kioskVersion,
            configVersion = config.version.toString(),
            server = ConfigUrlRepository(applicationContext).current(),
            network = networkLabel,
            syncStatus = syncLabel,
            timeout = "$remainingMinutes мин",
            message = null
        )
    }

    companion object {
        /**
         * Public so that other components can build intents that open the PIN screen; onCreate and
         * onNewIntent both read it.
         */
        const val EXTRA_SHOW_PIN = "show_exit_pin"
        private const val MAX_PIN_ATTEMPTS = 3
        private const val PIN_FAILURE_DELAY_MS = 1_500L
        private const val SERVICE_INFO_REFRESH_MS = 15_000L
        private const val SYNC_STATUS_REFRESH_DELAY_MS = 2_000L
        /**
         * Ten minutes, 600 000 ms, is the length of each new service window started by submitPin
         * or enterExistingServiceMode.
         */
        private val SERVICE_MODE_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10)
    }
}

// UI одной «экранной плоскости»: ожидание возврата в киоск, PIN-клавиатура или сервисное меню.
@Composable
fun AgentScreen(
    mode: ScreenMode,
    enteredPin: String,
    pinError: String?,
    onDigit: (Int) -> Unit,
    onDelete: () -> Unit,
    onSubmitPin: () -> Unit,
    onCancelPin: () -> Unit,
    onResumeKiosk: () -> Unit,
    serviceInfo: ServiceInfo,
    showRebootConfirmation: Boolean,
    onOpenWifiSettings: () -> Unit,
    onOpenApnSettings: () -> Unit,
    onOpenVpnSettings: () -> Unit,
    onOpenSystemSettings: () -> Unit,
    onOpenKioskAppSettings: () -> Unit,
    onRestartKioskApp: () -> Unit,
    onSyncNow: () -> Unit,
    onRequestReboot: () -> Unit,
    onCancelReboot: () -> Unit,
    onConfirmReboot: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Все режимы рисуются в одной Column на весь экран.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only one branch is composed at a time, so switching mode swaps the whole screen content
        // inside the shared Column.
        when (mode) {
            ScreenMode.WAITING -> {
                // Ожидание возврата в приложение киоска.
                Text("Возврат в приложение…")
                // Ошибка запуска приложения киоска, если она была.
                if (pinError != null) Text(pinError)
            }
            // PinScreen emits its rows straight into this Column, so the outer centering lays out
            // the keypad.
            ScreenMode.PIN -> PinScreen(
                enteredPin = enteredPin,
                error = pinError,
                onDigit = onDigit,
                onDelete = onDelete,
                onSubmit = onSubmitPin,
                onCancel = onCancelPin,
            )
            // ServiceScreen fills the Column with its own scrolling Column, so the outer centering
            // does not apply to its content.
            ScreenMode.SERVICE -> ServiceScreen(
                info = serviceInfo,
                showRebootConfirmation = showRebootConfirmation,
                onOpenWifiSettings = onOpenWifiSettings,
                onOpenApnSettings = onOpenApnSettings,
                onOpenVpnSettings = onOpenVpnSettings,
                onOpenSystemSettings = onOpenSystemSettings,
                onOpenKioskAppSettings = onOpenKioskAppSettings,
                onRestartKioskApp = onRestartKioskApp,
                onSyncNow = onSyncNow,
                onRequestReboot = onRequestReboot,
                onCancelReboot = onCancelReboot,
                onConfirmReboot = onConfirmReboot,
                onResumeKiosk = onResumeKiosk,
            )
        }
    }
    // BackHandler: в PIN-режиме «отмена» как back; в SERVICE — back ничего не делает.
    BackHandler(enabled = mode == ScreenMode.PIN) { onCancelPin() }
    // With no action, this enabled handler swallows back in SERVICE so the press never reaches the
    // activity's default handling. In WAITING neither handler is enabled, so back passes through.
    BackHandler(enabled = mode == ScreenMode.SERVICE) { /* игнорируем */ }
}

/**
 * This has no container of its own, so its rows stack inside the caller's centered Column.
 */
@Composable
private fun PinScreen(
    enteredPin: String,
    error: String?,
    onDigit: (Int) -> Unit,
    onDelete: () -> Unit,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
) {
    // The labels and spacing below are emitted in order and stack top to bottom in the caller's
    // Column.
    Text("Введите PIN для выхода")
    Spacer(Modifier.height(16.dp))
    // Точки заполнения PIN.
    Text("●".repeat(enteredPin.length))
    // An empty error string still adds the spacer and a blank line.
    if (error != null) {
        Spacer(Modifier.height(8.dp))
        Text(error)
    }
    Spacer(Modifier.height(16.dp))
    // 3×4 keypad: 1..9, удалить, 0, готово.
    val rows = listOf(
        listOf(1, 2, 3),
        listOf(4, 5, 6),
        listOf(7, 8, 9),
    )
    // Each of the three digit rows is followed by an 8dp spacer, and every button has the same
    // fixed width so the columns line up.
    rows.forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { digit ->
                Button(onClick = { onDigit(digit) }, modifier = Modifier.width(72.dp)) {
                    Text(digit.toString())
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
    // Bottom keypad row: delete, 0, OK. The fixed 72dp width keeps it aligned with the digit
    // columns.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onDelete, modifier = Modifier.width(72.dp)) { Text("⌫") }
        Button(onClick = { onDigit(0) }, modifier = Modifier.width(72.dp)) { Text("0") }
        Button(onClick = onSubmit, modifier = Modifier.width(72.dp)) { Text("OK") }
    }
    Spacer(Modifier.height(16.dp))
    // Cancel calls the same callback as the enabled PIN-mode back handler.
    Button(onClick = onCancel) { Text("Отмена") }
}

/**
 * Lays out the service session: a countdown line, return buttons at the top and bottom, the device
 * info lines, any action message, and the settings and maintenance buttons. Every button only
 * invokes a callback; the activity owns all state, including the reboot prompt flag.
 */
@Composable
private fun ServiceScreen(
    info: ServiceInfo,
    showRebootConfirmation: Boolean,
    onOpenWifiSettings: () -> Unit,
    onOpenApnSettings: () -> Unit,
    onOpenVpnSettings: () -> Unit,
    onOpenSystemSettings: () -> Unit,
    onOpenKioskAppSettings: () -> Unit,
    onRestartKioskApp: () -> Unit,
    onSyncNow: () -> Unit,
    onRequestReboot: () -> Unit,
    onCancelReboot: () -> Unit,
    onConfirmReboot: () -> Unit,
    onResumeKiosk: () -> Unit,
) {
    // rememberScrollState keeps the scroll position across recompositions, so the 15 s info
    // refresh does not jump the list back to the top.
    val scrollState = rememberScrollState()
    // This has its own scrolling Column because the info lines and buttons can be taller than the
    // screen, and the parent Column does not scroll.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Сервисный режим")
        // info.timeout is shown exactly as given.
        Text("Автовозврат в киоск через ${info.timeout}")
        Spacer(Modifier.height(8.dp))
        // This calls resumeKiosk, which ends the session right away rather than waiting for the
        // timeout.
        Button(onClick = onResumeKiosk, modifier = Modifier.fillMaxWidth()) {
            Text("Вернуться в киоск")
        }
        Spacer(Modifier.height(12.dp))

        ServiceInfoLine("Устройство", info.device)
        ServiceInfoLine("Android", info.androidVersion)
        ServiceInfoLine("ID устройства", info.deviceId)
        ServiceInfoLine("Версия агента", info.agentVersion)
        ServiceInfoLine("Приложение киоска", info.kioskPackage)
        ServiceInfoLine("Версия приложения", info.kioskVersion)
        ServiceInfoLine("Версия конфигурации", info.configVersion)
        ServiceInfoLine("Сеть", info.network)
        ServiceInfoLine("Последняя синхронизация", info.syncStatus)
        ServiceInfoLine("Сервер", info.server)
        // Text needs a non-null String, so this relies on smart-casting info.message, which must
        // stay a stable val.
        if (info.message != null) {
            Spacer(Modifier.height(8.dp))
            Text(info.message)
        }

        Spacer(Modifier.height(12.dp))
        HorizontalDivider()
        Spacer(Modifier.height(12.dp))
        // U+2011 is a non-breaking hyphen, so "Wi-Fi" is never split across lines.
        ServiceButton("Настройки Wi\u2011Fi", onOpenWifiSettings)
        ServiceButton("Настройки SIM / APN", onOpenApnSettings)
        ServiceButton("Настройки VPN", onOpenVpnSettings)
        ServiceButton("Все системные настройки", onOpenSystemSettings)
        ServiceButton("Сведения о приложении киоска", onOpenKioskAppSettings)
        ServiceButton("Остановить приложение киоска", onRestartKioskApp)
        ServiceButton("Синхронизировать сейчас", onSyncNow)
        // Reboot takes two steps. The caller owns showRebootConfirmation, and while it is set the
        // Yes/No pair replaces the reboot button.
        if (showRebootConfirmation) {
            Spacer(Modifier.height(8.dp))
            Text("Перезагрузить планшет прямо сейчас?")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onCancelReboot) { Text("Нет") }
                Button(onClick = onConfirmReboot) { Text("Да") }
            }
        } else {
            ServiceButton("Перезагрузить планшет", onRequestReboot)
        }
        Spacer(Modifier.height(8.dp))
        // This repeats the top button so the kiosk can be resumed from either end of the scrolled
        // list.
        Button(onClick = onResumeKiosk, modifier = Modifier.fillMaxWidth()) {
            Text("Вернуться в киоск")
        }
    }
}

@Composable
private fun ServiceInfoLine(label: String, value: String?) {
    // A null value is printed through the string template as the literal text "null", not left
    // blank.
    Text(
        "$label: $value",
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(4.dp))
}

@Composable
private fun ServiceButton(label: String, onClick: () -> Unit) {
    // fillMaxWidth gives every service button the full screen width.
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(label)
    }
    // The trailing spacer puts the same 8dp gap after every service button.
    Spacer(Modifier.height(8.dp))
}
