/*
 * Drives sign-in through the whole composed app. The first class uses the DEMO company for
 * employee, warehouse and workshop roles, failed sign-ins, refused accounts and a retry of the
 * rights check. The second uses WELINK, which has no workshop module and no scan approval. Each
 * test types credentials with meldAan and then waits for screen text, so its steps follow the
 * order in which the screens appear. Setting StubBackend.offline in the middle of a test turns the
 * next backend call into a connection failure.
 */
package com.raltemex.demo

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.raltemex.stubs.StubBackend
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * An account without a role and an inactive account expect the same text, so one constant serves
 * both waits.
 */
private const val GEEN_TOEGANG = "Je account heeft nog geen toegang. Neem contact op met het magazijn."

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class AanmeldenTest {
    private val compose = widdApp()

    /**
     * The company code picked here decides which menu buttons and which scan text the menu tests
     * expect.
     */
    @get:Rule
    val regels = widdRegels(compose, bedrijf = "DEMO")

    @Test
    fun medewerkerKomtBijZijnMachinesEnLogtUit() {
        compose.meldAan("medewerker@widd.test", "Medewerker-2024!")
        compose.wachtOp("Mijn machines")
        compose.klik("Uitloggen")
        compose.wachtOp("E-mailadres")
    }

    @Test
    fun magazijnEnWerkplaatsKrijgenHetMenuVanHunModules() {
        compose.meldAan("magazijn@widd.test", "Magazijn-2024!")
        // Waiting on the header, which joins the address and the role, makes sure the role was
        // read before any button is looked up.
        compose.wachtOp("magazijn@widd.test | Magazijn")
        // DEMO has every module on: every menu button shows, and scans need approval.
        for (knop in listOf("Mijn machines en overzicht", "Machine-QR lezen", "Mijn uren", "Mijn opleidingen",
            "Machine-inspecties", "Mijn collega's", "Gebruikers en rechten",
            "Een scan wordt eerst door het magazijn goedgekeurd.")) {
            compose.onNodeWithText(knop).assertExists()
        }
        compose.klik("Uitloggen")
        // Signing in with a different role after logging out checks that the menu is built again
        // for the new role.
        compose.meldAan("werkplaats@widd.test", "Werkplaats-2024!")
        compose.wachtOp("werkplaats@widd.test | Werkplaats")
        // Requiring a click action picks the button named Werkplaats rather than any other node
        // with that exact text.
        compose.onNode(hasText("Werkplaats") and hasClickAction()).assertExists()
        // User management is expected only in the warehouse menu, so its absence shows that the
        // workshop menu differs.
        compose.onNodeWithText("Gebruikers en rechten").assertDoesNotExist()
    }

    @Test
    fun inloggenMisluktMetZijnMelding() {
        compose.meldAan("magazijn@widd.test", "fout-wachtwoord")
        compose.wachtOp("Inloggen is niet gelukt. Controleer je e-mailadres en wachtwoord.")
        // The form is not filled in again, so the second Inloggen resends what meldAan typed, this
        // time offline, and the connection message replaces the credentials message.
        StubBackend.offline = true
        compose.klik("Inloggen")
        compose.wachtOp("Geen verbinding. Controleer je internet en probeer opnieuw.")
    }

    @Test
    fun accountZonderRolOfNietActiefHeeftGeenToegang() {
        compose.meldAan("nieuw@widd.test", "Nieuw-2024!")
        compose.wachtOp(GEEN_TOEGANG)
        compose.klik("Uitloggen")
        // The login form stayed on screen and keeps the typed address.
        compose.onNodeWithText("E-mailadres").performTextReplacement("")
        // The address field was cleared above, so this inactive account is typed in fresh and must
        // get the same refusal.
        compose.meldAan("oud@widd.test", "Oud-2024!")
        compose.wachtOp(GEEN_TOEGANG)
        compose.onNodeWithText("Mijn machines").assertDoesNotExist()
    }

    @Test
    fun opnieuwProberenNaEenMislukteRechtencontrole() {
        compose.meldAan("medewerker@widd.test", "Medewerker-2024!")
        // The sign-in ran with the click; the role is read afterwards, on the main looper.
        assertNotNull(KlantFirebase.auth.currentUser)
        // Going offline right after sign-in makes the role lookup that follows fail. Going back
        // online before the retry lets the second lookup succeed.
        StubBackend.offline = true
        compose.wachtOp("Je rechten konden niet worden gecontroleerd", substring = true)
        StubBackend.offline = false
        compose.klik("Opnieuw proberen")
        compose.wachtOp("Mijn machines")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class AanmeldenZonderWerkplaatsTest {
    private val compose = widdApp()

    @get:Rule
    val regels = widdRegels(compose, bedrijf = "WELINK")

    @Test
    fun werkplaatsZietDeMeldingEnMagazijnHetMenuZonderGoedkeuring() {
        compose.meldAan("werkplaats@widd.test", "Werkplaats-2024!")
        // In a company without the workshop module, a workshop account gets a notice instead of
        // the menu.
        compose.wachtOp("De werkplaats is niet opgenomen in deze klantversie.")
        compose.onNodeWithText("Mijn machines en overzicht").assertDoesNotExist()
        compose.klik("Uitloggen")
        compose.meldAan("magazijn@widd.test", "Magazijn-2024!")
        compose.wachtOp("Mijn machines en overzicht")
        // Without approval, the scan text says that a machine is registered straight after
        // confirmation, in place of the DEMO approval line.
        compose.onNodeWithText("Een beschikbare machine wordt na bevestiging direct op jouw naam geregistreerd.").assertExists()
    }
}
