/*
 * Drives the employee self-service screens as the warehouse user. The hours test adds, edits and
 * deletes a row, checks the saved total after each change, submits the week, and checks that the
 * submitted week is locked while the previous week is still editable. A second test checks that a
 * row with an impossible break is refused and nothing is stored. A third checks the fields shown
 * for a certificate. The helpers sign in, add a row through its dialog, and scroll the screen's
 * single scrollable container to a text.
 */
package com.raltemex.demo

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.time.DayOfWeek
import java.time.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Wider than 320dp, a dialog with a text field never gets idle under Robolectric (its issue #8460).
@Config(qualifiers = "w320dp-h800dp")
class PersoneelZelfserviceTest {
    private val compose = widdApp()

    @get:Rule
    val regels = widdRegels(compose, bedrijf = "DEMO")

    /**
     * with(DayOfWeek.MONDAY) moves to the Monday of the current ISO week, going back from Sunday,
     * and toString gives the yyyy-MM-dd form the screen shows.
     */
    private val maandag = LocalDate.now().with(DayOfWeek.MONDAY).toString()

    private fun open(menu: String) {
        compose.meldAan("magazijn@widd.test", "Magazijn-2024!")
        // The menu entry appears only after sign-in, so the test waits for it before clicking.
        compose.wachtOp(menu)
        compose.onNodeWithText(menu).performClick()
    }

    /** Clicks the button with this text inside the open dialog (the screen may show the same text). */
    private fun inDialoog(tekst: String) =
        compose.onNode(hasText(tekst) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()

    private fun nieuweRegel(bestemming: String, pauze: String? = null) {
        compose.onNodeWithText("Regel toevoegen").performClick()
        compose.onNodeWithText("Projectnaam / nummer").performTextInput(bestemming)
        // Without a break value, the dialog's default of 30 minutes is kept.
        if (pauze != null) compose.onNodeWithText("Pauze in min").performTextReplacement(pauze)
        inDialoog("Opslaan")
    }

    private fun zie(tekst: String) {
        compose.wachtOp(tekst)
        // onNode requires exactly one node with a scroll-to-node action, so this fails if the
        // screen has none or several.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(tekst))
    }

    @Test
    fun urenToevoegenWijzigenVerwijderenEnIndienen() {
        open("Mijn uren")
        compose.wachtOp("Week vanaf $maandag")
        // The current week is the latest one, so moving forward is disabled.
        compose.onNodeWithText("Volgende week").assertIsNotEnabled()
        compose.wachtOp("Status: Concept")
        // New row: the week's Monday, 08:00-17:00, 30 min break; the total is the stand-in's.
        nieuweRegel("Project Havenkade")
        // 08:00 to 17:00 is 9 hours; minus the 30-minute break this gives 8,50, with a decimal
        // comma.
        compose.wachtOp("Totaal opgeslagen: 8,50 uur")
        zie("Project: Project Havenkade")
        compose.onNodeWithText("$maandag  08:00-17:00  (pauze 30 min)").performClick()
        compose.onNodeWithText("Pauze in min").performTextReplacement("60")
        inDialoog("Opslaan")
        // With a 60-minute break the same row counts as 9 − 1 = 8,00 hours.
        compose.wachtOp("Totaal opgeslagen: 8,00 uur")
        zie("$maandag  08:00-17:00  (pauze 60 min)")
        compose.onNodeWithText("Regel verwijderen").performClick()
        // The second click confirms the delete inside the dialog; the first only opened it.
        inDialoog("Regel verwijderen")
        compose.wachtOp("Totaal opgeslagen: 0,00 uur")
        compose.onNodeWithText("Project: Project Havenkade").assertDoesNotExist()
        // An empty week cannot be submitted.
        compose.onNodeWithText("Week indienen").assertIsNotEnabled()
        nieuweRegel("Project Stationsplein")
        compose.wachtOp("Totaal opgeslagen: 8,50 uur")
        compose.onNodeWithText("Week indienen").performClick()
        compose.wachtOp("Je dient 8,50 uur in", substring = true)
        inDialoog("Ingediend voor controle")
        compose.wachtOp("Status: Wacht op managementcontrole")
        // After submission the week takes no new rows.
        compose.onNodeWithText("Regel toevoegen").assertIsNotEnabled()
        // The previous week is still empty; going forward again shows the submitted week.
        compose.onNodeWithText("Vorige week").performClick()
        // LocalDate.parse reads the ISO string back so one week can be subtracted.
        compose.wachtOp("Week vanaf ${LocalDate.parse(maandag).minusWeeks(1)}")
        compose.onNodeWithText("Status: Concept").assertExists()
        compose.onNodeWithText("Totaal opgeslagen: 0,00 uur").assertExists()
        compose.onNodeWithText("Regel toevoegen").assertIsEnabled()
        compose.onNodeWithText("Volgende week").performClick()
        compose.wachtOp("Status: Wacht op managementcontrole")
        compose.onNodeWithText("Totaal opgeslagen: 8,50 uur").assertExists()
    }

    @Test
    fun uurregelZonderBestemmingOfMetTeLangePauzeWordtNietOpgeslagen() {
        open("Mijn uren")
        compose.wachtOp("Status: Concept")
        compose.onNodeWithText("Regel toevoegen").performClick()
        // Save stays disabled until a project is entered.
        compose.onNode(hasText("Opslaan") and hasClickAction()).assertIsNotEnabled()
        compose.onNodeWithText("Projectnaam / nummer").performTextInput("Project Havenkade")
        // 600 minutes is more than the 540 between 08:00 and 17:00, so the row cannot fit.
        compose.onNodeWithText("Pauze in min").performTextReplacement("600")
        inDialoog("Opslaan")
        // The stand-in refuses the row; the dialog stays open with its reason and nothing is stored.
        compose.wachtOp("Regel 1: de pauze past niet in de gewerkte tijd.")
        // The button is enabled again after the refusal, so the row can be corrected in place.
        compose.onNode(hasText("Opslaan") and hasClickAction()).assertIsEnabled()
        compose.onNodeWithText("Totaal opgeslagen: 0,00 uur").assertExists()
    }

    @Test
    fun certificatenMetStatusEnGeldigheid() {
        open("Mijn opleidingen")
        compose.wachtOp("Heftruckcertificaat")
        compose.onNodeWithText("Status: Behaald").assertExists()
        compose.onNodeWithText("Behaald: 2021-11-08").assertExists()
        compose.onNodeWithText("Geldig tot: 2026-11-08").assertExists()
        compose.onNodeWithText("Locatie: Dordrecht").assertExists()
        compose.onNodeWithText("Serie/referentie: HT-20211108").assertExists()
        // A certificate without a document shows no Document line at all.
        compose.onNodeWithText("Document:", substring = true).assertDoesNotExist()
    }
}
