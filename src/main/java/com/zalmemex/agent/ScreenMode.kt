package com.zalmemex.agent

/**
 * Режим экрана.
 */
enum class ScreenMode { WAITING, PIN, SERVICE }
