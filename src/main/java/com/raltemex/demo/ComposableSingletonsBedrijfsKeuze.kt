/*
 * Keeps three constant composable lambdas, each showing one fixed Text label, created once when
 * the object is first touched and shared after that.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsBedrijfsKeuze {
    internal val bedrijfscodeLabel: @Composable () -> Unit = { Text("Bedrijfscode") }

    /**
     * The RowScope receiver matches row-content parameters; the Text ignores it.
     */
    internal val webomgevingOpenenButtonText: @Composable RowScope.() -> Unit = { Text("Webomgeving openen") }

    internal val anderBedrijfButtonText: @Composable RowScope.() -> Unit = { Text("Ander bedrijf") }
}
