package com.zalmemex.agent

/**
 * Режим экрана.
 */
private enum class ScreenMode { WAITING, PIN, SERVICE }
