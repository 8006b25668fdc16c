/*
 * Keeps three constant composable lambdas, each showing one fixed Text label, created once when
 * the object is first touched and shared after that.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsBedrijfsKeuze {
    internal val `lambda$-1973909251`: @Composable () -> Unit = { Text("Bedrijfscode") }

    /**
     * The RowScope receiver matches row-content parameters; the Text ignores it.
     */
    internal val `lambda$2067535628`: @Composable RowScope.() -> Unit = { Text("Webomgeving openen") }

    internal val `lambda$804255886`: @Composable RowScope.() -> Unit = { Text("Ander bedrijf") }
}
