/*
 * Holds fixed pieces of UI for the machine screen as reusable composable lambda instances, so each
 * use gets the same object on every composition instead of a new lambda. Each block's receiver is
 * the scope of the slot it fills (RowScope, LazyItemScope, ColumnScope or none). None of the
 * blocks read outside state.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas without captured state, used by the MedewerkerMachines screen.
object ComposableSingletonsMedewerkerMachines {
    /**
     * Takes a RowScope receiver, so it can only fill a slot whose content runs in a Row scope; the
     * label itself ignores the scope.
     */
    internal val vernieuwenButtonText: @Composable RowScope.() -> Unit = { Text("Vernieuwen") }

    /**
     * Full-width progress bar as one lazy list item; the LazyItemScope receiver limits it to item
     * slots of a lazy list.
     */
    internal val ladenItem: @Composable LazyItemScope.() -> Unit = { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }

    /**
     * Empty-state body: a column padded 20 dp on every side with 8 dp between its children, used
     * as the content of the card in geenMachinesItem.
     */
    internal val geenMachinesInhoud: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Headline uses the theme's titleMedium style, read from MaterialTheme at
            // composition time, so it follows the active theme.
            Text("Geen machines op jouw naam", style = MaterialTheme.typography.titleMedium)
            // Has no explicit style, so it takes the default text style of its surroundings.
            Text("Scan een QR-code om een beschikbare machine op jouw naam te zetten.")
        }
    }

    /**
     * Wraps the empty-state column in a full-width Card as a lazy list item; the column is read
     * from the object's property when the card composes, so both refer to one instance.
     */
    internal val geenMachinesItem: @Composable LazyItemScope.() -> Unit = {
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = geenMachinesInhoud
        )
    }

    /**
     * Same text as retourMeldenTitle but with a RowScope receiver, so the two are separate
     * instances.
     */
    internal val retourMeldenButtonText: @Composable RowScope.() -> Unit = { Text("Retour melden") }

    internal val qrScanButtonText: @Composable RowScope.() -> Unit = { Text("QR-code scannen") }

    internal val uitloggenButtonText: @Composable RowScope.() -> Unit = { Text("Uitloggen") }

    /**
     * No receiver, so it fits a plain composable slot rather than a Row-scoped one.
     */
    internal val aanvraagTitle: @Composable () -> Unit = { Text("Machine op mijn naam") }

    internal val projectOfLocatieLabel: @Composable () -> Unit = { Text("Project of locatie") }

    internal val opMijnNaamZettenButtonText: @Composable RowScope.() -> Unit = { Text("Op mijn naam zetten") }

    internal val aanvraagAnnulerenButtonText: @Composable RowScope.() -> Unit = { Text("Annuleren") }

    internal val retourMeldenTitle: @Composable () -> Unit = { Text("Retour melden") }

    internal val retourBevestigenButtonText: @Composable RowScope.() -> Unit = { Text("Retour bevestigen") }

    /**
     * Same text and receiver as aanvraagAnnulerenButtonText, but a distinct instance.
     */
    internal val retourAnnulerenButtonText: @Composable RowScope.() -> Unit = { Text("Annuleren") }
}
