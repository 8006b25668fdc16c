/*
 * Holds fixed pieces of UI for the machine screen as reusable composable lambda instances, so each
 * use gets the same object on every composition instead of a new lambda. Each property wraps its
 * block with composableLambdaInstance under an integer key equal to the number in its name, with
 * an underscore standing for a minus sign. The block is cast to the receiver scope of the slot it
 * fills (RowScope, LazyItemScope, ColumnScope or none), and the result is cast back to that type.
 * The suppression above covers these casts. None of the blocks read outside state.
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
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas without captured state, used by the MedewerkerMachines screen.
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsMedewerkerMachines {
    /**
     * Takes a RowScope receiver, so it can only fill a slot whose content runs in a Row scope; the
     * label itself ignores the scope.
     */
    internal val `lambda$741808608` = composableLambdaInstance(
        key = 741808608,
        tracked = false,
        block = @Composable { _: RowScope -> Text("Vernieuwen") } as @Composable RowScope.() -> Unit
    ) as @Composable RowScope.() -> Unit

    /**
     * Full-width progress bar as one lazy list item; the LazyItemScope receiver limits it to item
     * slots of a lazy list.
     */
    internal val `lambda$1023524655` = composableLambdaInstance(
        key = 1023524655,
        tracked = false,
        block = @Composable { _: LazyItemScope -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) } as @Composable LazyItemScope.() -> Unit
    ) as @Composable LazyItemScope.() -> Unit

    /**
     * Empty-state body: a column padded 20 dp on every side with 8 dp between its children, used
     * as the content of the card in lambda$_1360751962.
     */
    internal val `lambda$_625907048` = composableLambdaInstance(
        key = -625907048,
        tracked = false,
        block = @Composable { _: ColumnScope ->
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
        } as @Composable ColumnScope.() -> Unit
    ) as @Composable ColumnScope.() -> Unit

    /**
     * Wraps the empty-state column in a full-width Card as a lazy list item; the column is read
     * from the object's property when the card composes, so both refer to one instance.
     */
    internal val `lambda$_1360751962` = composableLambdaInstance(
        key = -1360751962,
        tracked = false,
        block = @Composable { _: LazyItemScope ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                content = `lambda$_625907048`
            )
        } as @Composable LazyItemScope.() -> Unit
    ) as @Composable LazyItemScope.() -> Unit

    /**
     * Same text as lambda$1110081003 but with a RowScope receiver, so the two are separate
     * instances with separate keys.
     */
    internal val `lambda$1839706276` = composableLambdaInstance(
        key = 1839706276,
        tracked = false,
        block = @Composable { _: RowScope -> Text("Retour melden") } as @Composable RowScope.() -> Unit
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$94944756` = composableLambdaInstance(
        key = 94944756,
        tracked = false,
        block = @Composable { _: RowScope -> Text("QR-code scannen") } as @Composable RowScope.() -> Unit
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$_29623097` = composableLambdaInstance(
        key = -29623097,
        tracked = false,
        block = @Composable { _: RowScope -> Text("Uitloggen") } as @Composable RowScope.() -> Unit
    ) as @Composable RowScope.() -> Unit

    /**
     * No receiver, so it fits a plain composable slot rather than a Row-scoped one.
     */
    internal val `lambda$1482746356` = composableLambdaInstance(
        key = 1482746356,
        tracked = false,
        block = @Composable { Text("Machine op mijn naam") } as @Composable () -> Unit
    ) as @Composable () -> Unit

    internal val `lambda$1075514115` = composableLambdaInstance(
        key = 1075514115,
        tracked = false,
        block = @Composable { Text("Project of locatie") } as @Composable () -> Unit
    ) as @Composable () -> Unit

    internal val `lambda$_1911140984` = composableLambdaInstance(
        key = -1911140984,
        tracked = false,
        block = @Composable { _: RowScope -> Text("Op mijn naam zetten") } as @Composable RowScope.() -> Unit
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$_967773607` = composableLambdaInstance(
        key = -967773607,
        tracked = false,
        block = @Composable { _: RowScope -> Text("Annuleren") } as @Composable RowScope.() -> Unit
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$1110081003` = composableLambdaInstance(
        key = 1110081003,
        tracked = false,
        block = @Composable { Text("Retour melden") } as @Composable () -> Unit
    ) as @Composable () -> Unit

    internal val `lambda$_535475073` = composableLambdaInstance(
        key = -535475073,
        tracked = false,
        block = @Composable { _: RowScope -> Text("Retour bevestigen") } as @Composable RowScope.() -> Unit
    ) as @Composable RowScope.() -> Unit

    /**
     * Same text and receiver as lambda$_967773607, but a distinct instance with its own key.
     */
    internal val `lambda$_197525232` = composableLambdaInstance(
        key = -197525232,
        tracked = false,
        block = @Composable { _: RowScope -> Text("Annuleren") } as @Composable RowScope.() -> Unit
    ) as @Composable RowScope.() -> Unit
}
