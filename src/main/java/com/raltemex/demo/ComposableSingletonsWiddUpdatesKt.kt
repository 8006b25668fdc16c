/*
 * Keeps the fixed text labels for update-related UI as composable lambdas that are built when the
 * object is first accessed and then reused on every call. Fields with a RowScope receiver suit
 * row-shaped content slots, and the others suit slots with no receiver.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsWiddUpdatesKt {
    internal val updateDownloadenButtonText: @Composable RowScope.() -> Unit = {
        Text("Update downloaden")
    }

    internal val laterButtonText: @Composable RowScope.() -> Unit = {
        Text("Later")
    }

    /**
     * Unlike the RowScope fields, this one takes no receiver, so it can only fill a slot typed as
     * a plain composable lambda.
     */
    internal val updateBeschikbaarTitle: @Composable () -> Unit = {
        Text("Widd-update beschikbaar")
    }

    internal val sluitenButtonText: @Composable RowScope.() -> Unit = {
        Text("Sluiten")
    }

    internal val updatesTitle: @Composable () -> Unit = {
        Text("Widd-updates")
    }
}
