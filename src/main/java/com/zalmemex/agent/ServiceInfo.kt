/*
 * Carries the service screen's technical details as display-ready strings, plus an optional
 * message; as a data class it gets value equality and copy() for changing single fields.
 */
package com.zalmemex.agent

/**
 * Технические данные для сервисного экрана.
 */
data class ServiceInfo(
    val device: String,
    val androidVersion: String,
    val deviceId: String,
    val agentVersion: String,
    val kioskPackage: String,
    val kioskVersion: String,
    val configVersion: String,
    val server: String,
    val network: String,
    val syncStatus: String,
    val timeout: String,
    val message: String?,
) {
    companion object {
        /**
         * One shared instance where every text field holds a dash and the message is null.
         */
        val EMPTY = ServiceInfo(
            device = "—",
            androidVersion = "—",
            deviceId = "—",
            agentVersion = "—",
            kioskPackage = "—",
            kioskVersion = "—",
            configVersion = "—",
            server = "—",
            network = "—",
            syncStatus = "—",
            timeout = "—",
            message = null,
        )
    }
}
