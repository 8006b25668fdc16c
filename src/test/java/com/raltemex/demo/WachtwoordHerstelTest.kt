/*
 * Tests the password-reset dialog opened from the login form. A known address must produce the
 * confirmation text and one entry in StubBackend.herstelmails. An invalid address must disable the
 * request button. An unknown address must get the same text but no mail entry. A dropped
 * connection must show its own message, and a retry must then succeed. Each test opens the dialog
 * with openDialoog before using the request button, and StubBackend's recorded mails and offline
 * flag are the shared state the assertions read.
 */
package com.raltemex.demo

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.raltemex.stubs.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The same text is expected for known and unknown addresses, so the screen never shows whether an
 * account exists.
 */
private const val VERZONDEN = "Als er een account bij dit e-mailadres hoort, ontvang je een herstelmail."

// Robolectric's own width (320dp): wider, a dialog holding a text field never gets idle
// (robolectric/robolectric#8460).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp")
class WachtwoordHerstelTest {
    private val compose = widdApp()

    @get:Rule
    val regels = widdRegels(compose, bedrijf = "DEMO")

    /**
     * A getter resolves the node again on every use, matching the clickable node so the dialog
     * title with the same text is not picked.
     */
    private val aanvragen get() = compose.onNode(hasText("Herstelmail aanvragen") and hasClickAction())

    /** Types the address on the login form, then opens the dialog, which starts from it. */
    private fun openDialoog(email: String) {
        compose.wachtOp("E-mailadres")
        compose.onNodeWithText("E-mailadres").performTextInput(email)
        compose.onNodeWithText("Wachtwoord vergeten").performClick()
        compose.wachtOp("Wachtwoord herstellen")
    }

    @Test
    fun bekendAdresKrijgtDeHerstelmail() {
        openDialoog("medewerker@widd.test")
        aanvragen.performClick()
        compose.wachtOp(VERZONDEN, substring = true)
        // Exactly one reset mail is recorded, for this address with language nl.
        assertEquals(listOf(StubBackend.Herstelmail("medewerker@widd.test", "nl")), StubBackend.herstelmails)
        compose.onNodeWithText("Terug naar inloggen").performClick()
        compose.onNodeWithText("Wachtwoord herstellen").assertDoesNotExist()
    }

    @Test
    fun ongeldigAdresBlokkeertEnOnbekendAdresKrijgtDezelfdeMelding() {
        openDialoog("geen-adres")
        aanvragen.assertIsNotEnabled()
        // The dialog's own text field is replaced, and the padded address is accepted, which
        // enables the button.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(" onbekend@widd.test ")
        aanvragen.assertIsEnabled().performClick()
        compose.wachtOp(VERZONDEN, substring = true)
        // An unknown address gets the confirmation text while no mail is recorded.
        assertEquals(emptyList<StubBackend.Herstelmail>(), StubBackend.herstelmails)
    }

    @Test
    fun geenVerbindingGeeftZijnMeldingEnOpnieuwLukt() {
        openDialoog("magazijn@widd.test")
        // The offline flag is set only after the dialog is open, so just the request fails.
        StubBackend.offline = true
        aanvragen.performClick()
        compose.wachtOp("Geen verbinding. Controleer je internet en probeer opnieuw.")
        StubBackend.offline = false
        aanvragen.assertIsEnabled().performClick()
        compose.wachtOp(VERZONDEN, substring = true)
        compose.onNodeWithText("Geen verbinding", substring = true).assertDoesNotExist()
        // One recorded mail means the failed offline attempt added none.
        assertEquals(1, StubBackend.herstelmails.size)
    }
}
