/*
 * Keeps fixed composable button labels, each a RowScope lambda that emits a single Text, and
 * exposes them through getter functions so every call returns the same stored lambda instead of a
 * new one.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button contents for the warehouse notification screen
object ComposableSingletonsMagazijnMeldingSchermKt {
    private var terugNaarDeApp: @Composable RowScope.() -> Unit = {
        Text("\u2190 Terug naar de app")
    }

    private var aanvraagGoedkeuren: @Composable RowScope.() -> Unit = {
        Text("Aanvraag goedkeuren")
    }

    private var aanvraagAfwijzen: @Composable RowScope.() -> Unit = {
        Text("Aanvraag afwijzen")
    }

    private var markerenAlsGezien: @Composable RowScope.() -> Unit = {
        Text("Markeren als gezien")
    }

    private var meldingVernieuwen: @Composable RowScope.() -> Unit = {
        Text("Melding vernieuwen")
    }

    private var bevestigen: @Composable RowScope.() -> Unit = {
        Text("Bevestigen")
    }

    private var annuleren: @Composable RowScope.() -> Unit = {
        Text("Annuleren")
    }

    /**
     * The getters do not follow field order, and each returns its field by reference.
     */
    fun `getLambda$_1040799259$app`(): @Composable RowScope.() -> Unit = bevestigen

    fun `getLambda$_272940021$app`(): @Composable RowScope.() -> Unit = markerenAlsGezien

    fun `getLambda$_483396318$app`(): @Composable RowScope.() -> Unit = terugNaarDeApp

    fun `getLambda$_601973481$app`(): @Composable RowScope.() -> Unit = meldingVernieuwen

    fun `getLambda$_702511709$app`(): @Composable RowScope.() -> Unit = annuleren

    /**
     * A lambda only emits its Text when a composable caller invokes it.
     */
    fun `getLambda$1535656387$app`(): @Composable RowScope.() -> Unit = aanvraagGoedkeuren

    fun `getLambda$1785419973$app`(): @Composable RowScope.() -> Unit = aanvraagAfwijzen
}
