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
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.zalmemex.agent.admin.ZalmemexDeviceAdminReceiver
import com.zalmemex.agent.kiosk.KioskController
import com.zalmemex.agent.kiosk.KioskStateRepository
import com.zalmemex.agent.policy.ConfigRepository
import com.zalmemex.agent.policy.PolicyManager
import com.zalmemex.agent.sync.ConfigSyncScheduler
import com.zalmemex.agent.sync.ConfigUrlRepository
import com.zalmemex.agent.sync.SyncStateRepository
import com.zalmemex.agent.ui.theme.ZalmemexAgentTheme
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

class MainActivity : ComponentActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var configRepository: ConfigRepository
    private lateinit var kioskController: KioskController
    private lateinit var kioskStateRepository: KioskStateRepository
    private var screenMode by mutableStateOf(ScreenMode.WAITING)
    private var enteredPin by mutableStateOf("")
    private var pinError by mutableStateOf<String?>(null)
    private var failedPinAttempts = 0
    private var serviceInfo by mutableStateOf(ServiceInfo.EMPTY)
    private var showRebootConfirmation by mutableStateOf(false)

    private val returnToKioskRunnable = Runnable { returnToKiosk() }
    private val serviceTimeoutRunnable = Runnable { resumeKiosk() }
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
        PolicyManager(applicationContext).apply(configRepository.load())
        ConfigSyncScheduler.schedule(applicationContext)
        setContent {
            ZalmemexAgentTheme {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    AgentScreen(
                        mode = screenMode,
                        enteredPin = enteredPin,
                        pinError = pinError,
                        onDigitPressed = ::appendPinDigit,
                        onBackspacePressed = ::deletePinDigit,
                        onSubmitPin = ::submitPin,
                        onCancelPin = ::returnToKiosk,
                        onResumeKiosk = ::resumeKiosk,
                        serviceInfo = serviceInfo,
                        showRebootConfirmation = showRebootConfirmation,
                        onOpenWifiSettings = { openSettings(Settings.ACTION_WIFI_SETTINGS) },
                        onOpenApnSettings = { openSettings(Settings.ACTION_APN_SETTINGS) },
                        onOpenVpnSettings = { openSettings(Settings.ACTION_VPN_SETTINGS) },
                        onOpenSystemSettings = { openSettings(Settings.ACTION_SETTINGS) },
                        onOpenKioskSettings = ::openKioskAppSettings,
                        onRestartKiosk = ::restartKioskApp,
                        onSyncNow = ::syncConfigurationNow,
                        onRequestReboot = { showRebootConfirmation = true },
                        onCancelReboot = { showRebootConfirmation = false },
                        onConfirmReboot = ::rebootDevice,
                        modifier = Modifier.padding(innerPadding)
                    )
                }
            }
        }

        if (intent.getBooleanExtra(EXTRA_SHOW_PIN, false)) {
            showPinScreen()
        } else if (kioskStateRepository.isServiceMode()) {
            enterExistingServiceMode()
        } else {
            handler.post(returnToKioskRunnable)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.getBooleanExtra(EXTRA_SHOW_PIN, false)) {
            showPinScreen()
            intent.removeExtra(EXTRA_SHOW_PIN)
        }
    }

    override fun onResume() {
        super.onResume()
        ConfigSyncScheduler.syncNow(applicationContext)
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
        handler.removeCallbacks(returnToKioskRunnable)
        enteredPin = ""
        pinError = null
        screenMode = ScreenMode.PIN
    }

    fun returnToKiosk() {
        handler.removeCallbacks(returnToKioskRunnable)
        enteredPin = ""
        pinError = null
        if (kioskStateRepository.isServiceMode()) {
            screenMode = ScreenMode.SERVICE
            return
        }

        screenMode = ScreenMode.WAITING
        val config = configRepository.load()
        PolicyManager(applicationContext).apply(config)
        if (!kioskController.start(config)) {
            pinError = "Не удалось запустить приложение киоска"
        }
    }

    fun appendPinDigit(digit: Int) {
        val requiredPin = currentServicePin()
        if (enteredPin.length < requiredPin.length) {
            enteredPin += digit.toString()
            pinError = null
        }
    }

    fun deletePinDigit() {
        enteredPin = enteredPin.dropLast(1)
        pinError = null
    }

    fun submitPin() {
        val servicePin = currentServicePin()
        if (enteredPin == servicePin) {
            failedPinAttempts = 0
            enteredPin = ""
            // Активируем окно сервиса до выхода из киоска.
            kioskStateRepository.setServiceMode(active = true, timeoutMs = SERVICE_MODE_TIMEOUT_MS)
            screenMode = ScreenMode.SERVICE
            kioskController.exit()
            PolicyManager(applicationContext).apply(configRepository.load())
            refreshServiceInfo()
            scheduleServiceTimeout()
            scheduleServiceRefresh()
            bringAgentToFront()
        } else {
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

    private fun currentServicePin(): String {
        // Берём последний сохранённый конфиг, чтобы новый PIN действовал сразу.
        return configRepository.load()
            .servicePin
            .ifBlank { "7391" }
    }

    fun resumeKiosk() {
        handler.removeCallbacks(serviceTimeoutRunnable)
        handler.removeCallbacks(serviceRefreshRunnable)
        showRebootConfirmation = false
        kioskStateRepository.setServiceMode(active = false)
        screenMode = ScreenMode.WAITING
        handler.post(returnToKioskRunnable)
    }

    private fun enterExistingServiceMode() {
        if (kioskStateRepository.isServiceModeExpired()) {
            resumeKiosk()
            return
        }
        if (kioskStateRepository.serviceModeRemainingMillis() == 0L) {
            // Срок сеанса не сохранён — начинаем новое окно сервиса.
            kioskStateRepository.setServiceMode(active = true, timeoutMs = SERVICE_MODE_TIMEOUT_MS)
        }
        screenMode = ScreenMode.SERVICE
        refreshServiceInfo()
        scheduleServiceTimeout()
        scheduleServiceRefresh()
    }

    private fun scheduleServiceTimeout() {
        handler.removeCallbacks(serviceTimeoutRunnable)
        val remaining = kioskStateRepository.serviceModeRemainingMillis()
        if (remaining > 0) {
            handler.postDelayed(serviceTimeoutRunnable, remaining)
        }
    }

    private fun scheduleServiceRefresh() {
        handler.removeCallbacks(serviceRefreshRunnable)
        handler.postDelayed(serviceRefreshRunnable, SERVICE_INFO_REFRESH_MS)
    }

    private fun openSettings(action: String) {
        runCatching { startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { serviceInfo = serviceInfo.copy(message = "Раздел настроек недоступен") }
    }

    fun openKioskAppSettings() {
        val packageName = configRepository.load().kioskPackage
        if (packageName == null) {
            serviceInfo = serviceInfo.copy(message = "Приложение киоска не настроено")
            return
        }
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
        runCatching { startActivity(intent) }
            .onFailure { serviceInfo = serviceInfo.copy(message = "Сведения о приложении недоступны") }
    }

    private fun bringAgentToFront() {
        startActivity(
            Intent(this, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION
            )
        )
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
        activityManager.killBackgroundProcesses(packageName)
        serviceInfo = serviceInfo.copy(
            message = "Приложение киоска остановлено. Вернитесь в киоск, чтобы запустить его снова"
        )
    }

    fun syncConfigurationNow() {
        ConfigSyncScheduler.syncNow(applicationContext)
        serviceInfo = serviceInfo.copy(message = "Синхронизация запущена…")
        handler.postDelayed(::refreshServiceInfo, SYNC_STATUS_REFRESH_DELAY_MS)
    }

    fun rebootDevice() {
        showRebootConfirmation = false
        val devicePolicyManager = getSystemService(DevicePolicyManager::class.java)
        runCatching {
            devicePolicyManager.reboot(ZalmemexDeviceAdminReceiver.componentName(this))
        }.onFailure {
            serviceInfo = serviceInfo.copy(message = "Не удалось перезагрузить планшет")
        }
    }

    private fun refreshServiceInfo() {
        val config = configRepository.load()
        val syncState = SyncStateRepository(applicationContext).load()
        val connectivity = getSystemService(ConnectivityManager::class.java)
        val activeNetwork = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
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
        val kioskVersion = config.kioskPackage?.let { packageName ->
            runCatching { packageManager.getPackageInfo(packageName, 0).versionName }
                .getOrNull() ?: "не установлено"
        } ?: "не установлено"
        val syncLabel = if (syncState.attemptedAt == 0L) {
            "ещё не выполнялась"
        } else {
            val formattedDate = DateFormat.getDateTimeInstance()
                .format(Date(syncState.attemptedAt))
            if (syncState.successful) "успешно: $formattedDate"
            else "ошибка: $formattedDate — ${syncState.error.orEmpty()}"
        }
        val remainingMinutes = TimeUnit.MILLISECONDS.toMinutes(
            kioskStateRepository.serviceModeRemainingMillis()
        ).coerceAtLeast(1)

        serviceInfo = ServiceInfo(
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
            androidVersion = Build.VERSION.RELEASE,
            androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID),
            agentVersionName = agentVersion,
            kioskPackage = config.kioskPackage ?: "не настроено",
            kioskVersionName = kioskVersion,
            configVersion = config.version.toString(),
            configUrl = ConfigUrlRepository(applicationContext).current(),
            networkLabel = networkLabel,
            lastSyncLabel = syncLabel,
            sessionRemainingLabel = "$remainingMinutes мин",
            message = null
        )
    }

    companion object {
        const val EXTRA_SHOW_PIN = "show_exit_pin"
        private const val MAX_PIN_ATTEMPTS = 3
        private const val PIN_FAILURE_DELAY_MS = 1_500L
        private const val SERVICE_INFO_REFRESH_MS = 15_000L
        private const val SYNC_STATUS_REFRESH_DELAY_MS = 2_000L
        private val SERVICE_MODE_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10)
    }
}
