/*
 * Tests user management in the warehouse menu: creating an employee, saving a phone number and
 * removing an employee. It also covers the refusals for a short password, an address that is
 * already in use, a malformed number, and an employee who still has machines. Results are checked
 * both on screen and in the "gebruikers" records that StubBackend.document returns by uid, which
 * ties each action to the stored data. openBeheer must run first, because every other helper works
 * inside the management screen it opens.
 */
package com.raltemex.demo

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.raltemex.stubs.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Wider than 320dp, a dialog with a text field never gets idle under Robolectric (its issue #8460).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp")
class GebruikersBeheerTest {
    private val compose = widdApp()

    @get:Rule
    val regels = widdRegels(compose, bedrijf = "DEMO")


    /** Clicks a button, scrolling to it first where its list overflows (only then can it scroll). */
    private fun klik(tekst: String) {
        val knop = compose.onNode(hasText(tekst) and hasClickAction())
        // onAllNodes gives an empty list when there is no scrollable ancestor, rather than
        // failing, so performScrollTo is only called where it can work.
        if (compose.onAllNodes(hasText(tekst) and hasClickAction() and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) knop.performScrollTo()
        knop.performClick()
    }

    private fun openBeheer() {
        compose.meldAan("magazijn@widd.test", "Magazijn-2024!")
        compose.wachtOp("Gebruikers en rechten")
        klik("Gebruikers en rechten")
        // The password field's label shows that the creation form has opened.
        compose.wachtOp("Tijdelijk wachtwoord")
    }

    private fun vulIn(naam: String, email: String, wachtwoord: String) {
        // performTextInput appends to what the field holds, so these fields must start empty. The
        // second test relies on this to add one character to the password.
        compose.onNodeWithText("Naam").performTextInput(naam)
        compose.onNodeWithText("E-mailadres").performTextInput(email)
        compose.onNodeWithText("Tijdelijk wachtwoord").performTextInput(wachtwoord)
    }

    /** Opens the phone numbers, picks this person and saves this number. */
    private fun bewaarNummer(naam: String, nummer: String) {
        klik("Telefoon inloggen beheren")
        compose.wachtOp("Telefoonnummer van Magazijn")
        klik(naam)
        // The number field is matched by a settable node whose text contains "Bijvoorbeeld".
        // Replacement clears any number already shown.
        compose.onNode(hasSetTextAction() and hasText("Bijvoorbeeld", substring = true)).performTextReplacement(nummer)
        klik("Opslaan")
    }

    /**
     * The !! makes the test fail when the record for this uid is missing.
     */
    private fun telefoon(uid: String) = StubBackend.document("gebruikers", uid)!!["telefoon"]

    @Test
    fun medewerkerAanmakenTelefoonWijzigenEnVerwijderen() {
        openBeheer()
        vulIn("Lotte Meijer", "lotte@widd.test", "Lotte-2024!!")
        compose.onNodeWithText("Telefoonnummer").performTextInput("06 9876 5432")
        klik("Account aanmaken")
        compose.wachtOp("Het medewerkeraccount voor lotte@widd.test is aangemaakt. De medewerker kan nu inloggen.")
        bewaarNummer("Emma Jansen", "0687654321")
        compose.wachtOp("Telefoonnummer opgeslagen.")
        // The number is stored as it was typed, so a number without spaces stays without spaces.
        assertEquals("0687654321", telefoon("u-medewerker"))
        klik("Sluiten")
        klik("Toegang atomair stoppen en accounts verwijderen")
        compose.wachtOp("Verwijderen: Sanne Bakker")
        klik("Verwijderen: Sanne Bakker")
        klik("Medewerker verwijderen")
        // The removal is seen as actief turning false in the record. waitForIdle then lets the
        // list redraw before the removed entry is checked.
        compose.waitUntil(15_000) { StubBackend.document("gebruikers", "u-sanne")!!["actief"] == false }
        compose.waitForIdle()
        compose.onNodeWithText("Verwijderen: Sanne Bakker").assertDoesNotExist()
        klik("Sluiten")
        klik("Klaar")
        // The new employee signs in and lands on the employee's own screen.
        klik("Uitloggen")
        compose.meldAan("lotte@widd.test", "Lotte-2024!!")
        // The new account lands on its own screen, which has no machines yet.
        compose.wachtOp("Nog geen machines toegewezen.")
    }

    @Test
    fun kortWachtwoordBestaandAdresFoutNummerEnMachinesOpNaam() {
        openBeheer()
        // This password has 11 characters and leaves the button disabled. Adding "!" makes 12
        // characters, which enables it.
        vulIn("Sanne Bakker", "sanne@widd.test", "Sanne-2024!")
        compose.onNode(hasText("Account aanmaken") and hasClickAction()).assertIsNotEnabled()
        compose.onNodeWithText("Tijdelijk wachtwoord").performTextInput("!")
        klik("Account aanmaken")
        compose.wachtOp("Dit e-mailadres heeft al een account.")
        bewaarNummer("Emma Jansen", "06-12ab")
        // Letters and a hyphen break the digit rule, so the save is refused and the stored number
        // below stays unchanged.
        compose.wachtOp("Controleer het nummer: gebruik 7 tot 15 cijfers, eventueel met + en spaties.")
        assertEquals("06 1234 5603", telefoon("u-medewerker"))
        klik("Sluiten")
        // Emma still has FOX-002 on her name, so the stand-in refuses and its reason shows.
        klik("Toegang atomair stoppen en accounts verwijderen")
        compose.wachtOp("Verwijderen: Emma Jansen")
        klik("Verwijderen: Emma Jansen")
        klik("Medewerker verwijderen")
        compose.wachtOp("Deze medewerker heeft nog machines op naam. Meld die eerst retour.")
        // A refused removal leaves the record active.
        assertEquals(true, StubBackend.document("gebruikers", "u-medewerker")!!["actief"])
    }
}
