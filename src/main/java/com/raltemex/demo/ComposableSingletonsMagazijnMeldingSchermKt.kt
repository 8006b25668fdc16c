/*
 * Keeps fixed composable button labels, each a RowScope lambda that emits a single Text, so every
 * use gets the same stored lambda instead of a new one.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button contents for the warehouse notification screen
object ComposableSingletonsMagazijnMeldingSchermKt {
    internal val terugNaarDeApp: @Composable RowScope.() -> Unit = {
        Text("\u2190 Terug naar de app")
    }

    internal val aanvraagGoedkeuren: @Composable RowScope.() -> Unit = {
        Text("Aanvraag goedkeuren")
    }

    internal val aanvraagAfwijzen: @Composable RowScope.() -> Unit = {
        Text("Aanvraag afwijzen")
    }

    internal val markerenAlsGezien: @Composable RowScope.() -> Unit = {
        Text("Markeren als gezien")
    }

    internal val meldingVernieuwen: @Composable RowScope.() -> Unit = {
        Text("Melding vernieuwen")
    }

    internal val bevestigen: @Composable RowScope.() -> Unit = {
        Text("Bevestigen")
    }

    internal val annuleren: @Composable RowScope.() -> Unit = {
        Text("Annuleren")
    }
}
