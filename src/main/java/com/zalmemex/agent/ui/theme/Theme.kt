package com.zalmemex.agent.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Тема агента: стандартная Material 3 без своих цветов и шрифтов.
 */
@Composable
fun ZalmemexAgentTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
