/*
 * Holds fixed Dutch-language UI text as composable lambdas that screens pass straight into Compose
 * slot parameters. Because each lambda is a val in an object, it is created once and the same
 * instance is reused on every recomposition. The receiver type of each lambda decides which slots
 * it fits.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    /**
     * The RowScope receiver makes these fit slots whose content runs inside a Row, such as the
     * content of a Material 3 Button.
     */
    val hoofdmenuButtonText: @Composable RowScope.() -> Unit = {
        Text("← Hoofdmenu")
    }
    /**
     * With a LazyItemScope receiver, this can only be invoked inside a lazy list item block, such
     * as item { } in a LazyColumn.
     */
    val certificatenInfoText: @Composable LazyItemScope.() -> Unit = {
        Text("Je ziet alleen je eigen geregistreerde opleidingen. Neem voor wijzigingen contact op met management. Oranje: binnen 30 dagen; rood: verlopen.")
    }
    val geenCertificatenText: @Composable LazyItemScope.() -> Unit = {
        Text("Er zijn nog geen certificaten voor je geregistreerd.")
    }
    val vorigeWeekButtonText: @Composable RowScope.() -> Unit = {
        Text("← Week")
    }
    val volgendeWeekButtonText: @Composable RowScope.() -> Unit = {
        Text("Week →")
    }
    val urenToevoegenButtonText: @Composable RowScope.() -> Unit = {
        Text("+ Uren toevoegen")
    }
    val weekIndienenButtonText: @Composable RowScope.() -> Unit = {
        Text("Week indienen voor controle")
    }
    val wijzigenButtonText: @Composable RowScope.() -> Unit = {
        Text("Wijzigen")
    }
    val verwijderenButtonText: @Composable RowScope.() -> Unit = {
        Text("Verwijderen")
    }
    val indienenAnnulerenButtonText: @Composable RowScope.() -> Unit = {
        Text("Annuleren")
    }
    val indienenBevestigenButtonText: @Composable RowScope.() -> Unit = {
        Text("Indienen")
    }
    /**
     * Having no receiver, this fits plain slots such as an AlertDialog title.
     */
    val weekIndienenDialogTitle: @Composable () -> Unit = {
        Text("Week indienen?")
    }
    /**
     * This is a separate value from the other "Annuleren" lambdas, so editing one leaves the
     * others unchanged.
     */
    val verwijderenAnnulerenButtonText: @Composable RowScope.() -> Unit = {
        Text("Annuleren")
    }
    val verwijderenBevestigenButtonText: @Composable RowScope.() -> Unit = {
        Text("Verwijderen")
    }
    val urenregelVerwijderenDialogTitle: @Composable () -> Unit = {
        Text("Urenregel verwijderen?")
    }
    val urenInvullenAnnulerenButtonText: @Composable RowScope.() -> Unit = {
        Text("Annuleren")
    }
    val urenInvullenTitle: @Composable () -> Unit = {
        Text("Uren invullen")
    }
    /**
     * Text field label slots take a plain () -> Unit, so this has no receiver.
     */
    val pauzeLabel: @Composable () -> Unit = {
        Text("Pauze in minuten")
    }
    val toelichtingLabel: @Composable () -> Unit = {
        Text("Toelichting (optioneel)")
    }
    val toetsenbordSluitenButtonText: @Composable RowScope.() -> Unit = {
        Text("Toetsenbord sluiten")
    }
}
