/*
 * Holds fixed Compose lambdas that each render one Dutch text label for the inspection screen:
 * button captions, list headings and dialog titles or messages. Each lambda is created once, when
 * the object is first used, and the same instance is shared on every recomposition. The receiver
 * type decides where a lambda fits: RowScope for row-based content such as buttons, LazyItemScope
 * for items in a lazy list, and no receiver for plain composable slots.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable singletons used by InspectieScherm.kt
 */
internal object ComposableSingletonsInspectieSchermKt {
  /**
   * The RowScope receiver lets this be passed directly as row content. It reads "+ New workplace
   * inspection".
   */
  internal val nieuweInspectieButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "+ Nieuwe werkplekinspectie")
  }

  internal val verderMetConceptButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Verder met lokaal concept")
  }

  internal val vernieuwenButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Vernieuwen")
  }

  /**
   * This is lazy-list item content, shown as the placeholder when there are no online inspections.
   */
  internal val geenInspectiesText: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Nog geen online inspecties.")
  }

  /**
   * This heading and afrondingHeading use the theme's titleLarge style, so they follow MaterialTheme
   * changes.
   */
  internal val basisgegevensHeading: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "Basisgegevens",
      style = MaterialTheme.typography.titleLarge
    )
  }

  /**
   * The hint states the input rule: project or company at minimum, the other basic fields required
   * on submit, and GPS optional.
   */
  internal val basisgegevensHint: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Vul minimaal project \u00f3f bedrijf in. Alle overige basisgegevens zijn verplicht bij indienen. Een GPS-locatie toevoegen is optioneel.")
  }

  /**
   * With no receiver, this fits plain composable slots such as a field label.
   */
  internal val onmiddellijkeMaatregelLabel: @Composable () -> Unit = {
    Text(text = "Onmiddellijke maatregel (verplicht bij direct gevaar)")
  }

  internal val afrondingHeading: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "Afronding",
      style = MaterialTheme.typography.titleLarge
    )
  }

  internal val controlerenEnIndienenButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Controleren en indienen")
  }

  /**
   * The Unicode escapes here and in volgendeButtonText render left and right arrows next to the text.
   */
  internal val vorigeButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "\u2190 Vorige")
  }

  internal val volgendeButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Volgende \u2192")
  }

  internal val opnieuwIndienenButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Opnieuw indienen")
  }

  internal val conceptOpslaanButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Concept online opslaan")
  }

  internal val pdfOpenenButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "PDF-rapport openen")
  }

  internal val toetsenbordSluitenButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Toetsenbord sluiten")
  }

  internal val terugNaarControlerenButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Terug naar controleren")
  }

  internal val definitiefIndienenDialogTitle: @Composable () -> Unit = {
    Text(text = "Inspectie definitief indienen?")
  }

  internal val vervangenButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Vervangen")
  }

  internal val annulerenButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Annuleren")
  }

  /**
   * This warning says that changes in the local draft that were not saved online will be
   * overwritten.
   */
  internal val conceptVervangenDialogText: @Composable () -> Unit = {
    Text(text = "Niet online opgeslagen wijzigingen in het lokale concept worden vervangen. Ga terug en sla het eerst online op als je het wilt bewaren.")
  }

  internal val conceptVervangenDialogTitle: @Composable () -> Unit = {
    Text(text = "Lokaal concept vervangen?")
  }

  internal val fotoVerwijderenButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "Foto verwijderen")
  }
}
