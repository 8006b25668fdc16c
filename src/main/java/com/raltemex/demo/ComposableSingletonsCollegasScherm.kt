/*
 * Holds four constant composable Text labels, each created once on first object access and then
 * reused, so passing one around never builds a new lambda.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsCollegasScherm {
    internal val zoekOpNaamLabel: @Composable () -> Unit = { Text("Zoek op naam") }

    internal val hoofdmenuButtonText: @Composable RowScope.() -> Unit = { Text("← Hoofdmenu") }

    /**
     * The LazyItemScope receiver lets it serve as an item body inside a lazy list; the receiver is
     * unused.
     */
    internal val geenCollegasText: @Composable LazyItemScope.() -> Unit = { Text("Geen collega’s gevonden.") }

    internal val toevoegenAanContactenButtonText: @Composable RowScope.() -> Unit = { Text("Toevoegen aan contacten") }
}
