/*
 * Holds constant composable lambdas that each draw one fixed Dutch Text label. Because they are
 * object properties, each lambda is built once on first access, and every caller then gets that
 * same instance.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsAccountToegang {
    /**
     * These two take no receiver, unlike the RowScope ones below, so they fit content parameters
     * typed as plain composable lambdas.
     */
    internal val `lambda$-1868330562`: @Composable () -> Unit = { Text("E-mailadres") }

    internal val `lambda$-1442246617`: @Composable () -> Unit = { Text("Wachtwoord") }

    /**
     * The RowScope receiver lets these be passed as row content; the Text body ignores it.
     */
    internal val `lambda$1931152955`: @Composable RowScope.() -> Unit = { Text("Wachtwoord vergeten?") }

    internal val `lambda$-1356620506`: @Composable RowScope.() -> Unit = { Text("Uitloggen") }

    internal val `lambda$11332424`: @Composable RowScope.() -> Unit = { Text("Opnieuw controleren") }

    internal val `lambda$-1752587301`: @Composable RowScope.() -> Unit = { Text("Ander account gebruiken") }
}
