/*
 * Tests the company-code step that comes before sign-in. On the screen, a code is looked up, kept
 * under "code" in the "widd_bedrijf" preferences and used to open that company's login. The file
 * also tests BedrijfsRegister.code, which normalises and checks a code, and BedrijfsRegister.lees,
 * which picks one entry from the register JSON. The register text is read from disk once per test
 * instance. demoMet gives a parsed copy with its first entry changed, so each refusal case differs
 * from the valid register by a single field.
 */
package com.raltemex.demo

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class BedrijfsKeuzeTest {
    private val compose = widdApp()

    @get:Rule
    val regels = widdRegels(compose)

    /**
     * This is a getter, so each read returns the code saved at that moment, or null once nothing
     * is saved.
     */
    private val opgeslagen get() = ApplicationProvider.getApplicationContext<android.content.Context>()
        .getSharedPreferences("widd_bedrijf", 0).getString("code", null)

    /**
     * performTextReplacement swaps the whole field, so no earlier code remains before the next
     * lookup.
     */
    private fun kies(code: String) {
        compose.onNodeWithText("Bedrijfscode").performTextReplacement(code)
        compose.onNodeWithText("Verder naar inloggen").performClick()
    }

    @Test
    fun goedeCodeOpentInloggenVanDatBedrijfEnWisselenKeertTerug() {
        // Spaces around the code and lower case are accepted: " demo " is saved as "DEMO".
        kies(" demo ")
        compose.wachtOp("E-mailadres")
        // The company name can appear on more than one node, so only the first match is checked.
        compose.onAllNodesWithText("Demobedrijf Materieel").onFirst().assertIsDisplayed()
        assertEquals("DEMO", opgeslagen)

        // The link leaves the app through an ACTION_VIEW intent, which Robolectric records instead
        // of starting.
        compose.onNodeWithText("Veiligheid en bijdragen").performClick()
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://widd-demobedrijf.web.app", intent.dataString)

        // Switching company clears both the saved code and KlantFirebase.bedrijf and returns to
        // the welcome screen.
        compose.onNodeWithText("Bedrijf wisselen").performClick()
        compose.wachtOp("Welkom bij Widd")
        assertNull(opgeslagen)
        assertNull(KlantFirebase.bedrijf)
    }

    @Test
    fun fouteCodesTonenDeMeldingVanHetRegister() {
        // Each message differs from the one before it, so every wait sees its own lookup finish.
        kies("ONBEKEND")
        compose.wachtOp("Bedrijfscode niet gevonden. Vraag uw beheerder om de juiste code.")
        // "X" has one character and fails the format rules of code, so it gets the format message
        // rather than the not-found message.
        kies("X")
        compose.wachtOp("Controleer de bedrijfscode.")
        // GESTOPT is in the register but is not picked by lees, so it gets the same text as an
        // unknown code.
        kies("GESTOPT")
        compose.wachtOp("Bedrijfscode niet gevonden. Vraag uw beheerder om de juiste code.")
        compose.onNodeWithText("Welkom bij Widd").assertIsDisplayed()
        assertNull(opgeslagen)
    }

    @Test
    fun welinkToontZijnBranding() {
        kies("WELINK")
        compose.wachtOp("E-mailadres")
        compose.onNodeWithContentDescription("Noordhaven Techniek").assertIsDisplayed()
        compose.onNodeWithText("Lindeborg").assertIsDisplayed()
    }

    @Test
    fun opgeslagenCodeVerbindtBijDeVolgendeStart() {
        kies("DEMO")
        compose.wachtOp("E-mailadres")
        // A new process starts without a connection; only the saved code remains.
        KlantFirebase.verbreek()
        // Recreating the activity after the connection is dropped makes start-up reconnect from
        // the saved code alone.
        compose.activityRule.scenario.recreate()
        compose.wachtOp("Demobedrijf Materieel")
        compose.wachtOp("E-mailadres")
        assertEquals("DEMO", KlantFirebase.bedrijf?.code)
    }

    @Test
    fun codeWordtGenormaliseerdEnGecontroleerd() {
        // Codes are trimmed and upper-cased, may be up to 32 characters long, and contain letters
        // and hyphens. Each refused input breaks one rule: one character, a leading hyphen, a
        // space, an underscore, 33 characters, or a non-ASCII letter.
        assertEquals("AB-1", BedrijfsRegister.code(" ab-1 "))
        assertEquals("A".repeat(32), BedrijfsRegister.code("a".repeat(32)))
        for (fout in listOf("A", "-AB", "A B", "AB_1", "A".repeat(33), "ÄB")) {
            val e = assertThrows(IllegalArgumentException::class.java) { BedrijfsRegister.code(fout) }
            assertEquals(fout, "Controleer de bedrijfscode.", e.message)
        }
    }

    /**
     * The path is relative, so it is resolved against the working directory of the test process.
     */
    private val register = File("stubs/server/bedrijven.json").readText()

    /** The register with the DEMO entry changed by [wijzig]. */
    private fun demoMet(wijzig: JSONObject.() -> Unit): String = JSONObject(register).apply {
        getJSONArray("bedrijven").getJSONObject(0).wijzig()
    }.toString()

    @Test
    fun leesKiestAlleenHetEneActieveBedrijf() {
        val demo = BedrijfsRegister.lees(register, "demo")
        assertEquals(listOf("DEMO", "Demobedrijf Materieel", "widd-demobedrijf", "europe-west4"), listOf(demo.code, demo.naam, demo.projectId, demo.regio))
        // Adding the DEMO entry a second time makes its code ambiguous, and lees refuses that like
        // an unknown code. It also refuses an entry that has no "actief".
        val dubbel = JSONObject(register).apply { getJSONArray("bedrijven").put(getJSONArray("bedrijven").getJSONObject(0)) }.toString()
        for ((tekst, code) in listOf(register to "GESTOPT", register to "ONBEKEND", dubbel to "DEMO", demoMet { remove("actief") } to "DEMO")) {
            val e = assertThrows(IllegalArgumentException::class.java) { BedrijfsRegister.lees(tekst, code) }
            assertEquals(code, "Bedrijfscode niet gevonden. Vraag uw beheerder om de juiste code.", e.message)
        }
    }

    @Test
    fun leesWeigertOngeldigeVelden() {
        // The first case changes both the top-level and the profile projectId, so only the form of
        // the id is refused. The "profiel projectId" case shows that a mismatch between the two is
        // refused as well.
        val fouten = mapOf<String, JSONObject.() -> Unit>(
            "projectId" to { put("projectId", "demo-bedrijf"); getJSONObject("profiel").put("projectId", "demo-bedrijf") },
            "appId" to { put("appId", "1:123456789:android:3f9a1c7e5b2d4086") },
            "apiKey" to { put("apiKey", "sleutel") },
            "regio" to { put("regio", "us-central1") },
            "naam" to { put("naam", " ") },
            "webUrl http" to { put("webUrl", "http://widd-demobedrijf.web.app") },
            "webUrl pad" to { put("webUrl", "https://widd-demobedrijf.web.app/beheer") },
            "webUrl host" to { put("webUrl", "https://widd-demobedrijf.example") },
            "webUrl poort" to { put("webUrl", "https://widd-demobedrijf.web.app:8443") },
            "profiel projectId" to { getJSONObject("profiel").put("projectId", "ander-project") },
            "machinebeheer" to { getJSONObject("profiel").getJSONObject("modules").remove("machinebeheer") },
            "push" to { getJSONObject("profiel").getJSONObject("modules").put("push", true) },
        )
        for ((naam, wijzig) in fouten) {
            assertThrows(naam, IllegalArgumentException::class.java) { BedrijfsRegister.lees(demoMet(wijzig), "DEMO") }
        }
        // Apart from the field checks, lees refuses a schemaVersie of 2 and a register padded with
        // 65,536 extra characters.
        val schema2 = JSONObject(register).put("schemaVersie", 2).toString()
        val teGroot = JSONObject(register).put("_uitleg", "x".repeat(64 * 1024)).toString()
        for (tekst in listOf(schema2, teGroot)) assertThrows(IllegalArgumentException::class.java) { BedrijfsRegister.lees(tekst, "DEMO") }
    }
}
