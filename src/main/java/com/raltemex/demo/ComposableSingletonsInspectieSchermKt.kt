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
  internal val `lambda$1262162923`: @Composable RowScope.() -> Unit = {
    Text(text = "+ Nieuwe werkplekinspectie")
  }

  internal val `lambda$1592881224`: @Composable RowScope.() -> Unit = {
    Text(text = "Verder met lokaal concept")
  }

  internal val `lambda$272027757`: @Composable RowScope.() -> Unit = {
    Text(text = "Vernieuwen")
  }

  /**
   * This is lazy-list item content, shown as the placeholder when there are no online inspections.
   */
  internal val `lambda$-978887530`: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Nog geen online inspecties.")
  }

  /**
   * The headings here and at 45 use the theme's titleLarge style, so they follow MaterialTheme
   * changes.
   */
  internal val `lambda$-1233241185`: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "Basisgegevens",
      style = MaterialTheme.typography.titleLarge
    )
  }

  /**
   * The hint states the input rule: project or company at minimum, the other basic fields required
   * on submit, and GPS optional.
   */
  internal val `lambda$493331478`: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Vul minimaal project \u00f3f bedrijf in. Alle overige basisgegevens zijn verplicht bij indienen. Een GPS-locatie toevoegen is optioneel.")
  }

  /**
   * With no receiver, this fits plain composable slots such as a field label.
   */
  internal val `lambda$-1088458828`: @Composable () -> Unit = {
    Text(text = "Onmiddellijke maatregel (verplicht bij direct gevaar)")
  }

  internal val `lambda$675108584`: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "Afronding",
      style = MaterialTheme.typography.titleLarge
    )
  }

  internal val `lambda$1824907059`: @Composable RowScope.() -> Unit = {
    Text(text = "Controleren en indienen")
  }

  /**
   * The Unicode escapes here and at 60 render left and right arrows next to the text.
   */
  internal val `lambda$-603922223`: @Composable RowScope.() -> Unit = {
    Text(text = "\u2190 Vorige")
  }

  internal val `lambda$720038472`: @Composable RowScope.() -> Unit = {
    Text(text = "Volgende \u2192")
  }

  internal val `lambda$-1850266344`: @Composable RowScope.() -> Unit = {
    Text(text = "Opnieuw indienen")
  }

  internal val `lambda$-1014496451`: @Composable RowScope.() -> Unit = {
    Text(text = "Concept online opslaan")
  }

  internal val `lambda$-1384233146`: @Composable RowScope.() -> Unit = {
    Text(text = "PDF-rapport openen")
  }

  internal val `lambda$-1199797064`: @Composable RowScope.() -> Unit = {
    Text(text = "Toetsenbord sluiten")
  }

  internal val `lambda$1132858431`: @Composable RowScope.() -> Unit = {
    Text(text = "Terug naar controleren")
  }

  internal val `lambda$-595380902`: @Composable () -> Unit = {
    Text(text = "Inspectie definitief indienen?")
  }

  internal val `lambda$1093411768`: @Composable RowScope.() -> Unit = {
    Text(text = "Vervangen")
  }

  internal val `lambda$1504022134`: @Composable RowScope.() -> Unit = {
    Text(text = "Annuleren")
  }

  /**
   * This warning says that changes in the local draft that were not saved online will be
   * overwritten.
   */
  internal val `lambda$876188208`: @Composable () -> Unit = {
    Text(text = "Niet online opgeslagen wijzigingen in het lokale concept worden vervangen. Ga terug en sla het eerst online op als je het wilt bewaren.")
  }

  internal val `lambda$-1476600623`: @Composable () -> Unit = {
    Text(text = "Lokaal concept vervangen?")
  }

  internal val `lambda$1637212425`: @Composable RowScope.() -> Unit = {
    Text(text = "Foto verwijderen")
  }
}
