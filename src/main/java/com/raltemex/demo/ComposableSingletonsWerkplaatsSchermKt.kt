/*
 * Holds composable UI content that is built once and shared, so each call reuses the same lambda
 * object instead of allocating a new one on every recomposition. Each field shows one fixed Text
 * label. The RowScope-receiver fields fit content slots laid out in a row, and the plain fields fit
 * slots with no receiver.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsWerkplaatsSchermKt {
    internal val hoofdmenuButtonText: @Composable RowScope.() -> Unit = {
        Text("← Hoofdmenu")
    }

    internal val qrScanButtonText: @Composable RowScope.() -> Unit = {
        Text("QR-code scannen")
    }

    internal val vernieuwenButtonText: @Composable RowScope.() -> Unit = {
        Text("Vernieuwen")
    }

    internal val zoekLabel: @Composable () -> Unit = {
        Text("Zoek FOX-nummer of machine")
    }

    internal val notitieLabel: @Composable () -> Unit = {
        Text("Notitie (optioneel)")
    }

    /**
     * This field has the same text as the one above but is a separate instance, so each call site
     * keeps a distinct identity.
     */
    internal val bevestigNotitieLabel: @Composable () -> Unit = {
        Text("Notitie (optioneel)")
    }

    internal val annulerenButtonText: @Composable RowScope.() -> Unit = {
        Text("Annuleren")
    }

    internal val bevestigenButtonText: @Composable RowScope.() -> Unit = {
        Text("Bevestigen")
    }
}
