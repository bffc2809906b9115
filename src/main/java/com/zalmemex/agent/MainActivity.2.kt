package com.zalmemex.agent

import androidx.activity.compose.BackHandler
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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
        when (mode) {
            ScreenMode.WAITING -> {
                // Ожидание возврата в приложение киоска.
                Text("Возврат в приложение…")
            }
            ScreenMode.PIN -> PinScreen(
                enteredPin = enteredPin,
                error = pinError,
                onDigit = onDigit,
                onDelete = onDelete,
                onSubmit = onSubmitPin,
                onCancel = onCancelPin,
            )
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
    Button(onClick = onCancel) { Text("Отмена") }
}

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
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(label)
    }
    // The trailing spacer puts the same 8dp gap after every service button.
    Spacer(Modifier.height(8.dp))
}
