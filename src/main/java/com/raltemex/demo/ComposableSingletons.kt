/*
 * Builds the app's screen from stored composable lambdas: app wraps mainScaffold in
 * RaltemexDemoTheme, mainScaffold hands scaffoldContent to Scaffold, and scaffoldContent lays
 * out a column that passes klantAppContent to BedrijfsPoort. The other lambdas supply fixed button
 * labels.
 */
/*
 * Holds fixed Dutch-language UI text as composable lambdas that screens pass straight into Compose
 * slot parameters. Because each lambda is a val in an object, it is created once and the same
 * instance is reused on every recomposition. The receiver type of each lambda decides which slots
 * it fits.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.raltemex.demo.ui.theme.RaltemexDemoTheme
import androidx.compose.foundation.lazy.LazyItemScope

// Shared composable lambdas used by MainActivity.kt.
internal object ComposableSingletons {
    /**
     * Forwards whatever modifier its caller supplies unchanged to KlantApp.
     */
    internal val klantAppContent: @Composable (Modifier) -> Unit = { modifier ->
        KlantApp(modifier)
    }
    /**
     * Padding is applied before fillMaxSize, so the column fills only the area the Scaffold
     * reports as free.
     */
    internal val scaffoldContent: @Composable (PaddingValues) -> Unit = { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            BedrijfsPoort(klantAppContent)
        }
    }
    internal val mainScaffold: @Composable () -> Unit = {
        Scaffold(content = scaffoldContent)
    }
    /**
     * The theme sits outermost so everything beneath reads its colours and typography.
     */
    internal val app: @Composable () -> Unit = {
        RaltemexDemoTheme(content = mainScaffold)
    }
    /**
     * Label lambdas are RowScope extensions to fit the content slot of Material3 buttons.
     */
    internal val qrScanButtonText: @Composable RowScope.() -> Unit = {
        Text("QR-code scannen")
    }
    internal val myHoursButtonText: @Composable RowScope.() -> Unit = {
        Text("Mijn uren")
    }
    internal val certificatesButtonText: @Composable RowScope.() -> Unit = {
        Text("Mijn certificaten")
    }
    internal val workplaceInspectionButtonText: @Composable RowScope.() -> Unit = {
        Text("Werkplekinspectie")
    }
    internal val colleaguesButtonText: @Composable RowScope.() -> Unit = {
        Text("Mijn collega\u2019s")
    }
    internal val employeesButtonText: @Composable RowScope.() -> Unit = {
        Text("Medewerkers beheren")
    }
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

/** The whole app as MainActivity shows it. */
@Composable
fun ForemanApp() = ComposableSingletons.app()
