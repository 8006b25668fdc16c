/*
 * Checks the plain rules behind the inspection form. eersteInspectieFout finds the first failing
 * step of a whole inspection, inspectieVraagFout the first missing field of one answer,
 * inspectieActiedatums the days offered for follow-up, and inspectieGpsJson the limits a location
 * fix must meet. vandaag is a fixed day passed in, so the date checks never depend on the clock.
 * compleet builds a form that passes, and each case changes one field to show the step and the
 * message it fails with. Step 0 covers the general details, steps 1 to 39 the questions, and step
 * 40 the discussion.
 */
package com.raltemex.demo

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the inspection's check and submit rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class InspectieRegelsTest {
    private val vandaag = "2025-03-10"

    /**
     * Each call builds a new form with 39 answers, ids 1 to 39, all "ok", so cases never share
     * changes.
     */
    private fun compleet() = JSONObject()
        .put("project", "Havenkade").put("locatie", "Kade 12").put("aanspreekpunt", "Piet")
        .put("werkzaamheden", "Heien").put("datum", vandaag).put("besproken", "ja")
        .put("antwoorden", JSONArray().also { a -> for (i in 1..39) a.put(JSONObject().put("id", i).put("status", "ok")) })

    private fun fout(x: JSONObject) = eersteInspectieFout(x, vandaag)

    @Test
    fun eersteInspectieFoutMeldtDeEersteOntbrekendeStap() {
        assertNull(fout(compleet()))
        // A company alone will do instead of a project; neither is refused at step 0.
        assertNull(fout(compleet().put("project", "").put("bedrijf", "Bouw BV")))
        // A project made only of spaces counts as empty.
        assertEquals(InspectieInvoerFout(0, "Vul een project of bedrijf in."), fout(compleet().put("project", " ")))
        assertEquals("Vul uitvoerder / aanspreekpunt in.", fout(compleet().put("aanspreekpunt", ""))!!.melding)
        // Tomorrow, an impossible day and a loose format are all refused.
        listOf("2025-03-11", "2025-02-29", "2025-3-01", "2019-12-31").forEach {
            assertEquals(it, 0, fout(compleet().put("datum", it))!!.stap)
        }
        // The same leap day is accepted in a year that has one.
        assertNull(fout(compleet().put("datum", "2024-02-29")))
        // 241 characters is one over the limit for locatie, while 1000 characters of werkzaamheden
        // pass, so the length limits differ per field.
        assertEquals("Maak het veld locatie korter (maximaal 240 tekens).", fout(compleet().put("locatie", "x".repeat(241)))!!.melding)
        assertNull(fout(compleet().put("werkzaamheden", "x".repeat(1000))))
        // No answers fails at question 1, a short list at its first gap.
        assertEquals(1, fout(compleet().apply { remove("antwoorden") })!!.stap)
        // Removing index 38 leaves ids 1 to 38, so the first gap is question 39.
        assertEquals(39, fout(compleet().apply { getJSONArray("antwoorden").remove(38) })!!.stap)
        // Index 16 holds id 17, and a "fout" status without its follow-up fields fails there.
        assertEquals(17, fout(compleet().apply { getJSONArray("antwoorden").getJSONObject(16).put("status", "fout") })!!.stap)
        assertEquals(InspectieInvoerFout(40, "Geef aan of de bevindingen zijn besproken."), fout(compleet().put("besproken", "")))
        // "nee" needs besprekingToelichting, as the next line shows.
        assertEquals(40, fout(compleet().put("besproken", "nee"))!!.stap)
        assertNull(fout(compleet().put("besproken", "nee").put("besprekingToelichting", "Niemand aanwezig")))
    }

    @Test
    fun inspectieVraagFoutEistBijNietInOrdeDeVervolgvelden() {
        val a = JSONObject().put("status", "fout")
        // Each message is recorded before its field is filled, so the list shows the missing
        // fields in the order they are checked.
        val meldingen = listOf("toelichting", "vervolgactie", "verantwoordelijke", "deadline").map { veld ->
            inspectieVraagFout(a, 5)!!.melding.also { a.put(veld, if (veld == "deadline") "2025-03-12" else "x") }
        }
        assertEquals(
            listOf("wat is waargenomen", "de vervolgactie", "de verantwoordelijke", "de uiterste datum").map { "Vul bij vraag 5 $it in." },
            meldingen,
        )
        assertNull(inspectieVraagFout(a, 5))
        a.put("directGevaar", true)
        // directGevaar adds maatregel as one more required field.
        assertEquals("Vul bij vraag 5 de onmiddellijke maatregel bij direct gevaar in.", inspectieVraagFout(a, 5)!!.melding)
        assertNull(inspectieVraagFout(a.put("maatregel", "Afgezet"), 5))
        // A given deadline must be a real date whatever the status.
        val meldingDatum = "Vul bij vraag 5 een geldige uiterste datum in (JJJJ-MM-DD)."
        assertEquals(meldingDatum, inspectieVraagFout(a.put("deadline", "2025-02-30"), 5)!!.melding)
        assertEquals(meldingDatum, inspectieVraagFout(JSONObject().put("status", "ok").put("deadline", "morgen"), 5)!!.melding)
        // An unknown status is refused at its own question, while "nvt" needs no further fields.
        assertEquals(5, inspectieVraagFout(JSONObject().put("status", "misschien"), 5)!!.stap)
        assertNull(inspectieVraagFout(JSONObject().put("status", "nvt"), 5))
    }

    @Test
    fun inspectieActiedatumsGevenVandaagEnVijfDagenErna() {
        // The result is six consecutive days starting with the given one, and it crosses a leap
        // day and a month end.
        assertEquals(
            listOf("2024-02-27", "2024-02-28", "2024-02-29", "2024-03-01", "2024-03-02", "2024-03-03"),
            inspectieActiedatums("2024-02-27"),
        )
        // The range also runs across a year end.
        assertEquals("2025-01-03", inspectieActiedatums("2024-12-29").last())
        // A day that does not exist makes the call throw.
        assertThrows(Exception::class.java) { inspectieActiedatums("2023-02-29") }
    }

    @Test
    fun inspectieGpsJsonWeigertOngeldigeOfVerouderdeMetingen() {
        // Only the sixth argument's range is shown here: it is accepted from 0 to 60 000 and
        // refused at -1 and 60 001.
        val t = 1_750_000_000_000L
        val json = inspectieGpsJson(52.1, 4.3, 4.2, t - 12_000, t, 12_000)
        // The keys are sorted because JSONObject gives no fixed key order.
        assertEquals(listOf("breedtegraad", "gemetenOp", "lengtegraad", "nauwkeurigheidMeter", "vastgelegdOp"), json.keys().asSequence().sorted().toList())
        assertEquals(t - 12_000, json.getLong("gemetenOp"))
        // Edges that still pass: 60 s old, measured 1 s ahead of capture.
        inspectieGpsJson(-90.0, 180.0, 0.0, t - 60_000, t, 60_000)
        inspectieGpsJson(0.0, 0.0, 5.0, t + 1_000, t, 0)
        // Each case breaks one limit: latitude above 90, a NaN longitude, negative accuracy, the
        // sixth argument out of range on either side, a measured time of 0, and a measurement more
        // than 1 s ahead of capture or more than 60 s old.
        listOf<() -> Unit>(
            { inspectieGpsJson(90.5, 4.3, 5.0, t, t, 0) },
            { inspectieGpsJson(52.1, Double.NaN, 5.0, t, t, 0) },
            { inspectieGpsJson(52.1, 4.3, -1.0, t, t, 0) },
            { inspectieGpsJson(52.1, 4.3, 5.0, t, t, 60_001) },
            { inspectieGpsJson(52.1, 4.3, 5.0, t, t, -1) },
            { inspectieGpsJson(52.1, 4.3, 5.0, 0, t, 0) },
            { inspectieGpsJson(52.1, 4.3, 5.0, t + 1_001, t, 0) },
            { inspectieGpsJson(52.1, 4.3, 5.0, t - 60_001, t, 0) },
        ).forEachIndexed { n, meting -> assertThrows("geval $n", IllegalArgumentException::class.java) { meting() } }
    }
}
