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
    internal val emailLabel: @Composable () -> Unit = { Text("E-mailadres") }

    internal val wachtwoordLabel: @Composable () -> Unit = { Text("Wachtwoord") }

    /**
     * The RowScope receiver lets these be passed as row content; the Text body ignores it.
     */
    internal val wachtwoordVergetenButtonText: @Composable RowScope.() -> Unit = { Text("Wachtwoord vergeten?") }

    internal val uitloggenButtonText: @Composable RowScope.() -> Unit = { Text("Uitloggen") }

    internal val opnieuwControlerenButtonText: @Composable RowScope.() -> Unit = { Text("Opnieuw controleren") }

    internal val anderAccountButtonText: @Composable RowScope.() -> Unit = { Text("Ander account gebruiken") }
}
