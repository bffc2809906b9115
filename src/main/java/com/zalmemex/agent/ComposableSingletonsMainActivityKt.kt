package com.zalmemex.agent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared button contents for the MainActivity screens.
 */
internal object `ComposableSingletons$MainActivityKt` {

    /**
     * Holding no captured state, each value is one shared instance reused across every
     * composition.
     */
    internal val `lambda$1770215621`: @Composable RowScope.() -> Unit = { Text("⌫") }

    internal val `lambda$_736899012`: @Composable RowScope.() -> Unit = { Text("0") }

    internal val `lambda$_34964419`: @Composable RowScope.() -> Unit = { Text("OK") }

    internal val `lambda$2034737249`: @Composable RowScope.() -> Unit = { Text("Отмена") }

    internal val `lambda$405017981`: @Composable RowScope.() -> Unit = { Text("Вернуться в киоск") }

    /**
     * Same text as above but a separate val; editing one leaves the other unchanged.
     */
    internal val `lambda$60791731`: @Composable RowScope.() -> Unit = { Text("Отмена") }

    internal val `lambda$764007722`: @Composable RowScope.() -> Unit = { Text("Перезагрузить") }

    internal val `lambda$_528330316`: @Composable RowScope.() -> Unit = { Text("Вернуться в киоск") }
}
