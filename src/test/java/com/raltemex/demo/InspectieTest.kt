/*
 * Drives one inspection through the whole UI: sign in for the DEMO company, start a new
 * inspection, fill step 0 and save it online, reopen the local draft from the list, answer every
 * question but 39, then submit. The submit check is expected to refuse and jump to the open
 * question. Once that question is answered, the resubmit succeeds, the local draft is gone, and
 * the read-only view starts a PDF viewer whose file is read back from the cache. Each step relies
 * on the screen the step before it left open, so the order of calls cannot be changed.
 */
package com.raltemex.demo

import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class InspectieTest {
    /**
     * The same compose instance is handed to widdRegels below, so the rule and the test act on one
     * app.
     */
    private val compose = widdApp()

    @get:Rule
    val regels = widdRegels(compose, bedrijf = "DEMO")

    /**
     * Matches nodes whose Role semantics is RadioButton; onAllNodes(radio) indexes them in tree
     * order, so an index picks a choice only while one question's choices are on screen.
     */
    private val radio = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton)

    /**
     * Scrolls the tagged form until a node with this text is composed, so a field below the
     * visible area exists before it is typed into or clicked.
     */
    private fun formulierTot(tekst: String) =
        compose.onNodeWithTag("inspectieFormulier").performScrollToNode(hasText(tekst))

    /** Answers the open question with its third choice, "Niet van toepassing". */
    private fun nietVanToepassing() = compose.onAllNodes(radio)[2].performClick()

    @Test
    fun nieuweInspectieOpslaanIndienenEnRapportOpenen() {
        compose.meldAan("magazijn@widd.test", "Magazijn-2024!")
        compose.wachtOp("Machine-inspecties")
        compose.onNodeWithText("Machine-inspecties").performClick()
        compose.wachtOp("Nog geen online inspecties.")
        compose.onNodeWithText("Nieuwe inspectie").performClick()

        // Step 0; the date comes filled in with today.
        listOf("Project" to "Havenkade", "Werkplek / adres" to "Kade 12", "Uitvoerder / aanspreekpunt" to "Piet", "Werkzaamheden" to "Heien")
            .forEach { (veld, waarde) ->
                formulierTot(veld)
                // The label text finds the field, so each label must occur once on screen when
                // this runs.
                compose.onNodeWithText(veld).performTextInput(waarde)
            }
        compose.onNodeWithText("Concept online opslaan").performClick()
        compose.wachtOp("Concept online opgeslagen.")

        // Back to the list and on with the local draft, as after closing the screen.
        compose.onNodeWithText("← Overzicht").performClick()
        compose.onNodeWithText("Lokaal concept openen").performClick()
        compose.onNodeWithText("Havenkade").assertExists()

        // Questions 1–38 answered, 39 left open, then the close: discussed.
        repeat(38) {
            compose.onNodeWithText("Volgende →").performClick()
            nietVanToepassing()
        }
        compose.onNodeWithText("Volgende →").performClick()
        compose.onNodeWithText("Volgende →").performClick()
        compose.onNodeWithText("Afronding").assertExists()
        // Here index 0 is the first choice of the close step.
        compose.onAllNodes(radio)[0].performClick()
        formulierTot("Inspectie indienen bij beheer")
        // The counter shows 38 of 39 filled, which proves question 39 really stayed open.
        compose.onNodeWithText("Ingevuld: 38 / 39", substring = true).assertExists()
        compose.onNodeWithText("Inspectie indienen bij beheer").performClick()
        compose.onNodeWithText("Inspectie definitief indienen?").assertExists()
        compose.onNodeWithText("Controleren en indienen").performClick()

        // The check refuses and opens the missing question; answered there, the submit goes through.
        compose.wachtOp("Beantwoord vraag 39 en druk daarna op Opnieuw indienen.")
        // The position no longer matches the close step, so the refused check moved the form to
        // the open question.
        compose.onNodeWithText("40 / 41", substring = true).assertExists()
        nietVanToepassing()
        compose.onNodeWithText("Opnieuw indienen").performClick()
        compose.wachtOp("Ingediend · 0 open acties")
        // An empty match list means the successful submit removed the local draft entry from the
        // overview.
        assertTrue(compose.onAllNodesWithText("Lokaal concept openen").fetchSemanticsNodes().isEmpty())

        // The submitted inspection opens read-only with its PDF report.
        compose.onNodeWithText("Inspectie bekijken").performClick()
        compose.wachtOp("PDF-rapport openen")
        compose.onNodeWithText("PDF-rapport openen").performClick()
        val activiteit = shadowOf(compose.activity)
        // Opening the report starts the viewer asynchronously, so this polls the shadow activity
        // for up to 15 000 ms instead of reading at once.
        compose.waitUntil(15_000) { activiteit.peekNextStartedActivity() != null }
        // nextStartedActivity takes the intent off the shadow's queue, unlike the peek above.
        val intent = activiteit.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/pdf", intent.type)
        // A bitwise and with the flag is nonzero only when read permission on the URI was granted.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The check assumes the URI's last path segment names the file inside the cache's
        // werkplaats-fotos folder.
        val pdf = File(compose.activity.cacheDir, "werkplaats-fotos/" + intent.data!!.lastPathSegment)
        // ISO-8859-1 maps every byte to one char, so binary PDF bytes cannot break decoding before
        // the header and project text are searched.
        assertTrue(pdf.readText(Charsets.ISO_8859_1).let { it.startsWith("%PDF") && "project: Havenkade" in it })
    }
}
