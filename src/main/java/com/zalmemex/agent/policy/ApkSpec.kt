/*
 * Holds an APK's URL, SHA-256 value, version code and optional package name.
 */
package com.zalmemex.agent.policy

data class ApkSpec(
    val url: String,
    val sha256: String,
    val versionCode: Int,
    val packageName: String? = null,
)
