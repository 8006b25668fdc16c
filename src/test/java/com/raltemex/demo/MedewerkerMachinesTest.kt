package com.raltemex.demo

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.raltemex.stubs.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A machine as the warehouse sees it in the stand-in backend, to check what reached it. */
internal fun machineInBackend(id: String, project: String = "widd-demobedrijf"): JSONObject =
    StubBackend.roep("materieelBeheer", project, "u-magazijn", JSONObject().put("actie", "lijst"))
        .getJSONArray("machines").let { lijst -> (0 until lijst.length()).map { lijst.getJSONObject(it) } }
        .first { it.getString("id") == id }

/** Scans a machine and requests it for a destination, as an employee does. */
private fun WiddRegel.vraagAan(id: String, bestemming: String) {
    onNodeWithText("Scan machine").performClick()
    scanGeeft(id)
    wachtOp("Machine aanvragen")
    onNodeWithText("Bestemming").performTextInput(bestemming)
    onNodeWithText("Aanvragen").performClick()
    wachtOp("De machine staat nu op jouw naam.")
}

// 320dp wide, Robolectric's own width: wider, a dialog holding a text field never gets idle
// (robolectric/robolectric#8460).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp")
class MedewerkerMachinesTest {
    private val compose = widdApp()

    @get:Rule
    val regels = widdRegels(compose, bedrijf = "DEMO")

    @Test
    fun aanvragenVernieuwenEnRetourMelden() {
        compose.meldAan("medewerker@widd.test", "Medewerker-2024!")
        compose.wachtOp("Hilti boorhamer TE 30")
        // DEMO needs approval: the scan only asks the warehouse.
        compose.vraagAan("FOX-001", "Project Kade")
        val aanvraag = machineInBackend("FOX-001").getJSONObject("aanvraag")
        assertEquals(listOf("wacht", "u-medewerker", "Project Kade"), listOf("status", "uid", "bestemming").map(aanvraag::getString))
        compose.onAllNodesWithText("Makita accu-haakse slijper").assertCountEquals(0)
        // The warehouse approves elsewhere; only a refresh shows it.
        StubBackend.roep(
            "materieelBeheer", "widd-demobedrijf", "u-magazijn",
            JSONObject().put("actie", "aanvraagGoedkeuren").put("id", "FOX-001").put("aanvraagId", aanvraag.getString("id")),
        )
        compose.onNodeWithText("Vernieuw").performClick()
        compose.wachtOp("Makita accu-haakse slijper")
        // Sorted by name: Hilti (FOX-002) first, Makita (FOX-001) second. All parts but "Lader" ticked.
        compose.onAllNodesWithText("Retour melden")[1].performScrollTo().performClick()
        compose.wachtOp("Machine retourneren")
        val vinkjes = compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))
        vinkjes.assertCountEquals(5)
        for (i in 0 until 4) vinkjes[i].performScrollTo().performClick()
        compose.onNodeWithText("Bevestigen").performClick()
        compose.wachtOp("Retour verwerkt.")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Makita accu-haakse slijper").fetchSemanticsNodes().isEmpty() }
        val terug = machineInBackend("FOX-001")
        assertEquals("Incompleet", terug.getString("status"))
        assertEquals("[\"Lader\"]", terug.getJSONArray("ontbrekend").toString())
        assertEquals(false, terug.has("medewerkerUid"))
    }

    @Test
    fun scanZonderMachinecodeOnbekendBezetOfEigen() {
        compose.meldAan("medewerker@widd.test", "Medewerker-2024!")
        compose.wachtOp("Hilti boorhamer TE 30")
        val uitkomsten = listOf(
            "FOX-12" to "Dit is geen machinecode. Scan het QR-label op de machine.",
            "FOX-999" to "Deze machine is niet gevonden in deze bedrijfsomgeving.",
            // FOX-003 has a waiting request of a colleague.
            "FOX-003" to "Deze machine is nu niet beschikbaar. Neem contact op met het magazijn.",
            // An own machine opens the return dialog at once.
            "FOX-002" to "Machine retourneren",
        )
        for ((code, tekst) in uitkomsten) {
            compose.onNodeWithText("Scan machine").performClick()
            compose.scanGeeft(code)
            compose.wachtOp(tekst)
        }
    }
}

/** WELINK needs no approval: the scanned machine is on the employee's name at once. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp")
class MedewerkerMachinesZonderGoedkeuringTest {
    private val compose = widdApp()

    @get:Rule
    val regels = widdRegels(compose, bedrijf = "WELINK")

    @Test
    fun scanZetMachineDirectOpNaam() {
        compose.meldAan("medewerker@widd.test", "Medewerker-2024!")
        compose.wachtOp("Hilti boorhamer TE 30")
        compose.vraagAan("FOX-001", "Kade Noord")
        compose.wachtOp("Makita accu-haakse slijper")
        val machine = machineInBackend("FOX-001", "welink-noordhaven")
        assertEquals(listOf("Uitgeleend", "u-medewerker", "Kade Noord"), listOf("status", "medewerkerUid", "bestemming").map(machine::getString))
    }
}
