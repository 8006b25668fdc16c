/*
 * Checks two things about warehouse notices. First, a push payload parsed by leesPush opens
 * MagazijnMeldingScherm for its target, and acting there changes the machine in StubBackend.
 * Second, leesPush rejects malformed or out-of-window payloads. The first test opens a request,
 * approves it and checks the backend, then opens a workshop notice, marks it seen, and reopens it
 * to test the system back button. Backend state is read back through machine(), which lists all
 * machines and picks one by id.
 */
package com.raltemex.demo

import androidx.activity.compose.setContent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.raltemex.stubs.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class MagazijnMeldingTest {
    private val compose = widdApp()

    @get:Rule
    val regels = widdRegels(compose, bedrijf = "DEMO")

    /**
     * The fixed event value shared by every payload; the parse test expects it back unchanged in
     * PushBericht.
     */
    private val gebeurtenis = "ab".repeat(32)

    /**
     * Every value is a string, tijdstip included, so leesPush must parse the time itself.
     */
    private fun push(soort: String, machineId: String, meldingId: String, tijdstip: Long) = mapOf(
        "soort" to soort, "machineId" to machineId, "meldingId" to meldingId,
        "gebruikerUid" to "u-magazijn", "gebeurtenis" to gebeurtenis, "tijdstip" to tijdstip.toString(),
    )

    /** The machine as the stand-in backend now holds it. */
    private fun machine(id: String): JSONObject {
        // The list action is called as user u-magazijn on project widd-demobedrijf, the project
        // DEMO uses in these tests.
        val machines = StubBackend.roep("materieelBeheer", "widd-demobedrijf", "u-magazijn", JSONObject().put("actie", "lijst"))
            .getJSONArray("machines")
        // first throws NoSuchElementException when no machine has this id, which fails the test.
        return (0 until machines.length()).map { machines.getJSONObject(it) }.first { it.getString("id") == id }
    }

    /** A notice opens its screen the way a push would: read the payload, show the screen for its target. */
    private fun openMelding(data: Map<String, String>, sluiten: () -> Unit = {}) {
        // The !! makes a payload that leesPush refuses fail here with a NullPointerException
        // instead of opening an empty screen.
        val doel = leesPush(data, System.currentTimeMillis())!!.doel
        // setContent replaces the whole activity content, so only the notice screen remains;
        // sluiten is what its close action calls.
        compose.runOnUiThread { compose.activity.setContent { MagazijnMeldingScherm(doel, sluiten) } }
    }

    @Test
    fun aanvraagGoedkeurenEnWerkplaatsmeldingGezien() {
        compose.meldAan("magazijn@widd.test", "Magazijn-2024!")
        compose.wachtOp("Machine-inspecties")
        val nu = System.currentTimeMillis()

        // Dated 5 000 ms in the past, well inside the one-day window leesPush accepts.
        openMelding(push("aanvraag", "FOX-003", "9b2f6c1e-4d3a-4e8b-a1c5-7f0d2e6b8a41", nu - 5_000))
        compose.wachtOp("Machine uitgeven")
        compose.onNodeWithText("Medewerker: Sanne Bakker").assertExists()
        compose.onNodeWithText("Machine uitgeven").performClick()
        compose.onNodeWithText("FOX-003 komt op naam van Sanne Bakker voor Project Stationsplein.").assertExists()
        compose.onNodeWithText("Bevestigen").performClick()
        compose.wachtOp("Aanvraag goedgekeurd. De machine staat nu op naam van de medewerker.")
        // After approval the machine is on loan to u-sanne, the employee shown on the screen.
        machine("FOX-003").let {
            assertEquals("Uitgeleend", it.getString("status"))
            assertEquals("u-sanne", it.getString("medewerkerUid"))
        }

        openMelding(push("werkplaats", "FOX-004", "4c8e2a7d-1f6b-4b9e-9d3c-2a5e7f1b6c90", nu))
        compose.wachtOp("Trekkoord gerafeld, vervangen.")
        compose.wachtOp("Gezien")
        compose.onNodeWithText("Gezien").performClick()
        compose.wachtOp("Deze melding is bekeken of er is inmiddels een nieuwere melding.")
        // Marking it seen is stored in the machine's bijzonderheid object.
        assertTrue(machine("FOX-004").getJSONObject("bijzonderheid").getBoolean("gezien"))

        // The system back button closes the notice as its own back button does.
        var gesloten = false
        // The same payload is opened again, now with a callback that records the close.
        openMelding(push("werkplaats", "FOX-004", "4c8e2a7d-1f6b-4b9e-9d3c-2a5e7f1b6c90", nu), { gesloten = true })
        compose.wachtOp("← Terug naar Foutje")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(gesloten)
    }

    @Test
    fun leesPushWeigertOnjuisteOfVerlopenBerichten() {
        // A fixed clock makes the window edges exact instead of depending on the run's timing.
        val nu = 1_750_000_000_000L
        val id = "9b2f6c1e-4d3a-4e8b-a1c5-7f0d2e6b8a41"
        assertEquals(
            PushBericht(PushDoel("aanvraag", "FOX-003", id, "u-magazijn"), gebeurtenis),
            leesPush(push("aanvraag", "FOX-003", id, nu), nu),
        )
        // A day old and a minute ahead still pass; a millisecond beyond either edge does not.
        listOf(nu - 86_400_000, nu + 60_000).forEach { assertEquals(id, leesPush(push("werkplaats", "FOX-004", id, it), nu)?.doel?.meldingId) }
        // One millisecond past either edge, at nu − 86 400 001 or nu + 60 001, leesPush returns
        // null.
        listOf(nu - 86_400_001, nu + 60_001).forEach { assertNull(leesPush(push("werkplaats", "FOX-004", id, it), nu)) }
        val goed = push("aanvraag", "FOX-003", id, nu)
        // Each pair overrides one key of a valid payload via map plus; the key is the assertion
        // message, so a failure names the field.
        listOf(
            "soort" to "retour", "machineId" to "FOX-12", "meldingId" to id.drop(1), "gebruikerUid" to "",
            "gebeurtenis" to gebeurtenis.uppercase(), "tijdstip" to "gisteren",
        ).forEach { (sleutel, waarde) -> assertNull(sleutel, leesPush(goed + (sleutel to waarde), nu)) }
        // Map minus drops the key, so a payload without gebeurtenis is refused too.
        assertNull(leesPush(goed - "gebeurtenis", nu))
    }
}
