/*
 * Tests how machines are created in the catalogue kept in SharedPreferences. The dialog test types
 * parts and checks that a duplicate blocks creation. It then checks that trimmed, non-blank,
 * unique parts produce FOX-002 next to the built-in first machine. The second test seeds the store
 * directly and checks numeric ordering, next-number choice, input validation that leaves the store
 * untouched, id format checks, and refusal of a catalogue with duplicate ids. Both tests read the
 * store with MaterieelCatalogus.lees, so stored JSON and per-machine keys are the shared state.
 */
package com.raltemex.demo

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Wider than 320dp, a text field in a dialog never gets idle under Robolectric (its issue 8460).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp")
class MaterieelCatalogusTest {
    @get:Rule
    val compose = createComposeRule()

    // The app keeps its machines in these preferences (DriveBackups reads them there).
    private val opslag = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("fox_materieel", Context.MODE_PRIVATE)

    @Test
    fun dialoogVoegtEenMachineToe() {
        var gemaakt: Materieel? = null
        compose.setContent {
            // The create callback writes through MaterieelCatalogus.voegToe and returns null to
            // the dialog.
            MaterieelToevoegen(false, {}, { naam, onderdelen, locatie -> gemaakt = MaterieelCatalogus.voegToe(opslag, naam, onderdelen, locatie); null })
        }
        compose.onNodeWithText("Machine").performTextInput("Makita cirkelzaag")
        // Zaag appears twice, which triggers the uniqueness message and disables Aanmaken.
        compose.onNodeWithText("Onderdelen").performTextInput("Zaag\nZaagblad\nZaag")
        compose.onNodeWithText("Geef elk onderdeel een unieke naam.").assertExists()
        compose.onNodeWithText("Aanmaken").assertIsNotEnabled()
        // Surrounding spaces are trimmed and the empty line is dropped, leaving three unique
        // parts.
        compose.onNodeWithText("Onderdelen").performTextReplacement("Zaag\n Zaagblad \n\nKoffer")
        compose.onNodeWithText("Aanmaken").assertIsEnabled().performClick()
        compose.waitForIdle()

        val nieuw = Materieel("FOX-002", "Makita cirkelzaag", listOf("Zaag", "Zaagblad", "Koffer"))
        assertEquals(nieuw, gemaakt)
        // The built-in machine FOX-001 comes first, so the new one gets FOX-002.
        assertEquals(listOf(MaterieelCatalogus.eerste, nieuw), MaterieelCatalogus.lees(opslag))
        // The location from the dialog is stored as Magazijn under the key made of the id plus
        // _bestemming.
        assertEquals("Magazijn", opslag.getString("FOX-002_bestemming", null))
    }

    @Test
    fun catalogusNummertDoorEnWeigertOngeldigeMachines() {
        // An empty store still reads as just the built-in machine.
        assertEquals(listOf(MaterieelCatalogus.eerste), MaterieelCatalogus.lees(opslag))
        val stukken = listOf("Accu")
        val opgeslagen = JSONArray(listOf(Materieel("FOX-1000", "Steiger", stukken).json(), Materieel("FOX-999", "Ladder", stukken).json()))
        // commit writes synchronously, so the lees calls that follow see the seeded data.
        opslag.edit().putString(MaterieelCatalogus.SLEUTEL, opgeslagen.toString()).putString("FOX-1005_status", "Uitgeleend").commit()
        // Numeric order, the built-in first; the next number passes stray per-machine keys too.
        assertEquals(listOf("FOX-001", "FOX-999", "FOX-1000"), MaterieelCatalogus.lees(opslag).map { it.id })
        // The highest number seen is 1005, from the stray status key, so the new id is 1006; the
        // name's spaces are trimmed.
        assertEquals("FOX-1006", MaterieelCatalogus.voegToe(opslag, " Bouwlamp ", stukken, "Loods").id)
        assertEquals("Bouwlamp", MaterieelCatalogus.lees(opslag).last().naam)

        // Refused machines leave the store as it was.
        val voor = opslag.all.toMap()
        // Duplicate parts, a blank part, no parts and a blank location are each refused with
        // IllegalArgumentException.
        listOf<() -> Unit>(
            { MaterieelCatalogus.voegToe(opslag, "Zaag", listOf("Blad", "Blad"), "Loods") },
            { MaterieelCatalogus.voegToe(opslag, "Zaag", listOf("Blad", " "), "Loods") },
            { MaterieelCatalogus.voegToe(opslag, "Zaag", emptyList(), "Loods") },
            { MaterieelCatalogus.voegToe(opslag, "Zaag", stukken, " ") },
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
        assertEquals(voor, opslag.all)
        // A zero number, a two-digit number and a lowercase prefix are each rejected by definitie.
        listOf("FOX-000", "FOX-12", "fox-123").forEach { id ->
            assertThrows(id, IllegalArgumentException::class.java) { MaterieelCatalogus.definitie(Materieel(id, "Zaag", stukken).json()) }
        }
        // Two entries with one number make the stored catalogue unreadable.
        opslag.edit().putString(MaterieelCatalogus.SLEUTEL, JSONArray(listOf(Materieel("FOX-002", "A", stukken).json(), Materieel("FOX-002", "B", stukken).json())).toString()).commit()
        assertThrows(IllegalArgumentException::class.java) { MaterieelCatalogus.lees(opslag) }
    }
}
