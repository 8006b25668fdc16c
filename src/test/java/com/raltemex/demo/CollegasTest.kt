/*
 * Tests the colleague list that a warehouse account opens from its menu: its order, the search,
 * dialling, saving a contact, and the empty and offline states. open signs in and waits until the
 * list is shown. boven scrolls the lazy list to an index before comparing positions, because items
 * off screen may not be composed. knop finds a button through the name shown beside it, since
 * every card repeats the same button texts. Intents started by clicks are taken from Robolectric's
 * shadow activity and checked field by field.
 */
package com.raltemex.demo

import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.raltemex.stubs.StubBackend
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
class CollegasTest {
    private val compose = widdApp()

    @get:Rule
    val regels = widdRegels(compose, bedrijf = "DEMO")

    private fun open() {
        compose.meldAan("magazijn@widd.test", "Magazijn-2024!")
        compose.wachtOp("Mijn collega's")
        compose.onNodeWithText("Mijn collega's").performClick()
        compose.wachtOp("Bel Magazijn")
    }

    /**
     * This is the node's top edge in root coordinates, so a smaller value is drawn higher on
     * screen.
     */
    private fun top(tekst: String) = compose.onNodeWithText(tekst).fetchSemanticsNode().boundsInRoot.top

    /** Item i at the top of the list, then checks that a is drawn above b (the next item). */
    private fun boven(i: Int, a: String, b: String) {
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(i)
        assertTrue("$a boven $b", top(a) < top(b))
    }

    /** Clicks the button with this text on the card of this colleague. */
    private fun knop(tekst: String, naam: String) {
        // The button texts repeat on every card, so matching a sibling with the colleague's name
        // narrows the match to one card.
        val knop = hasText(tekst) and hasAnySibling(hasText(naam))
        // Scrolling first makes the card get composed, so the click that follows can find it.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(knop)
        compose.onNode(knop).performClick()
    }

    @Test
    fun collegasGesorteerdZoekenBellenEnOpslaanInContacten() {
        open()
        // The warehouse row first, then the colleagues by name; the user is marked.
        boven(1, "Bel Magazijn", "Emma Jansen")
        boven(2, "Emma Jansen", "Mila de Vries (jij)")
        boven(3, "Mila de Vries (jij)", "Sanne Bakker")
        boven(4, "Sanne Bakker", "Wouter Smit")
        // GebruikersBeheerTest reads this colleague's stored number with spaces, yet the dial URI
        // and the contact extra carry digits only.
        knop("Bel Emma Jansen", "Emma Jansen")
        val bellen = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, bellen.action)
        assertEquals(Uri.parse("tel:0612345603"), bellen.data)
        knop("Opslaan in contacten", "Emma Jansen")
        val contact = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, contact.action)
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, contact.type)
        assertEquals("Emma Jansen", contact.getStringExtra(ContactsContract.Intents.Insert.NAME))
        assertEquals("0612345603", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE))
        // The default of -1 makes the check fail when the phone-type extra is missing.
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, contact.getIntExtra(ContactsContract.Intents.Insert.PHONE_TYPE, -1))
        // The list goes back to its first item before the search field is used.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // The search ignores case and surrounding spaces. A match hides the other cards and the
        // warehouse row.
        compose.onNodeWithText("Zoek collega").performTextReplacement(" wouter ")
        compose.wachtOp("Wouter Smit")
        compose.onNodeWithText("Emma Jansen").assertDoesNotExist()
        compose.onNodeWithText("Bel Magazijn").assertDoesNotExist()
        // "mag" matches the warehouse row, so that row is filtered like any colleague.
        compose.onNodeWithText("Zoek collega").performTextReplacement("mag")
        compose.wachtOp("Bel Magazijn")
        compose.onNodeWithText("Wouter Smit").assertDoesNotExist()
    }

    @Test
    fun zonderNummerZonderTreffersEnZonderVerbinding() {
        open()
        compose.onNodeWithText("Zoek collega").performTextReplacement("sanne")
        compose.wachtOp("Sanne Bakker")
        // A colleague without a number gets a disabled notice in place of the dial button, and the
        // save button is disabled too.
        compose.onNodeWithText("Geen telefoonnummer ingesteld").assertIsNotEnabled()
        compose.onNodeWithText("Opslaan in contacten").assertIsNotEnabled()
        compose.onNodeWithText("Zoek collega").performTextReplacement("xyz")
        // These messages use a typographic apostrophe, unlike the menu label "Mijn collega's", so
        // the two can't share a string.
        compose.wachtOp("Geen collega’s gevonden.")
        StubBackend.offline = true
        // After a failed refresh the error shows instead of the empty-result text, so a failure
        // and having no matches stay separate states.
        compose.onNodeWithText("Vernieuwen").performClick()
        compose.wachtOp("Collega’s konden niet worden opgehaald. Controleer je verbinding of log opnieuw in.")
        compose.onNodeWithText("Geen collega’s gevonden.").assertDoesNotExist()
    }
}
