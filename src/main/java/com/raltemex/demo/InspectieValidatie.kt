/*
 * Validates a site-inspection submission held in org.json objects. eersteInspectieFout checks the
 * header fields, then questions 1 to 39 through inspectieVraagFout, then the discussion. It
 * returns only the first problem as an InspectieInvoerFout, numbered 0 for header fields and 40
 * for the discussion. datum does the strict yyyy-MM-dd checks, and inspectieActiedatums lists the
 * given day and the five days after it.
 */
package com.raltemex.demo

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

fun inspectieActiedatums(vandaag: String): List<String> {
    // Because parsing is strict, a malformed or impossible vandaag throws instead of rolling over.
    val formaat = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
    formaat.isLenient = false
    val kalender = Calendar.getInstance()
    kalender.time = formaat.parse(vandaag)!!
    // Index 0 gives the given day unchanged. Each later index first moves the shared calendar on
    // by one day, so month and year ends roll over correctly.
    return (0..5).map {
        if (it > 0) kalender.add(Calendar.DATE, 1)
        formaat.format(kalender.time)
    }
}

/** Controleert één vraag; `null` betekent dat deze volledig en geldig is. */
fun inspectieVraagFout(a: JSONObject, vraag: Int): InspectieInvoerFout? {
    fun ontbreekt(sleutel: String) = a.optString(sleutel).isBlank()

    // A missing status reads as an empty string, so it fails this check.
    if (a.optString("status") !in listOf("ok", "fout", "nvt")) {
        return InspectieInvoerFout(vraag, "Beantwoord vraag $vraag en druk daarna op Opnieuw indienen.")
    }
    if (a.optString("status") == "fout") {
        // The fields are checked in this order, and only the first missing one is reported.
        listOf(
            "toelichting" to "wat is waargenomen",
            "vervolgactie" to "de vervolgactie",
            "verantwoordelijke" to "de verantwoordelijke",
            "deadline" to "de uiterste datum",
        ).forEach { (sleutel, omschrijving) ->
            if (ontbreekt(sleutel)) {
                return InspectieInvoerFout(vraag, "Vul bij vraag $vraag $omschrijving in.")
            }
        }
        if (a.optBoolean("directGevaar") && ontbreekt("maatregel")) {
            return InspectieInvoerFout(vraag, "Vul bij vraag $vraag de onmiddellijke maatregel bij direct gevaar in.")
        }
    }
    // The deadline format is checked for every status, but only when a deadline is filled in.
    if (a.optString("deadline").isNotBlank() && !datum(a.optString("deadline"))) {
        return InspectieInvoerFout(vraag, "Vul bij vraag $vraag een geldige uiterste datum in (JJJJ-MM-DD).")
    }
    return null
}

/**
 * Geeft de eerste ontbrekende of ongeldige invoer van een inspectie terug, of `null`:
 * project of bedrijf, locatie, aanspreekpunt, werkzaamheden, datum, veldlengtes, de vragen
 * 1 tot en met 39 en de bespreking, die als vraag 40 wordt gemeld.
 */
fun eersteInspectieFout(inspectie: JSONObject, vandaag: String): InspectieInvoerFout? {
    fun fout(vraag: Int, t: String) = InspectieInvoerFout(vraag, t)
    if (inspectie.optString("project").isBlank() && inspectie.optString("bedrijf").isBlank()) return fout(0, "Vul een project of bedrijf in.")
    listOf("locatie" to "werkplek / adres", "aanspreekpunt" to "uitvoerder / aanspreekpunt", "werkzaamheden" to "werkzaamheden")
        .firstOrNull { it.first.let { s -> inspectie.optString(s).isBlank() } }
        ?.let { return fout(0, "Vul ${it.second} in.") }
    // Once datum passes, both sides are zero-padded yyyy-MM-dd, so string order is date order.
    // vandaag must be in the same form.
    if (!datum(inspectie.optString("datum")) || inspectie.optString("datum") > vandaag)
        return fout(0, "Vul een geldige inspectiedatum in (JJJJ-MM-DD), uiterlijk vandaag.")
    listOf("project" to 160, "bedrijf" to 160, "locatie" to 240, "aanspreekpunt" to 160, "werkzaamheden" to 1000)
        .firstOrNull { inspectie.optString(it.first).length > it.second }
        ?.let { return fout(0, "Maak het veld ${it.first} korter (maximaal ${it.second} tekens).") }

    val antwoorden = inspectie.optJSONArray("antwoorden")
    // Answer i sits at array index i - 1. A missing array fails at question 1, and a missing entry
    // fails at the first gap.
    for (i in 1 until 40) {
        val a = antwoorden?.optJSONObject(i - 1) ?: return fout(i, "Beantwoord vraag $i.")
        inspectieVraagFout(a, i)?.let { return it }
    }
    if (inspectie.optString("besproken") !in listOf("ja", "nee"))
        return fout(40, "Geef aan of de bevindingen zijn besproken.")
    if (inspectie.optString("besproken") == "nee" && inspectie.optString("besprekingToelichting").isBlank())
        return fout(40, "Licht toe waarom de bevindingen niet zijn besproken.")
    return null
}

private fun datum(v: String): Boolean {
    // The digits have a fixed width, so this string range check is a date range check.
    if (!Regex("\\d{4}-\\d{2}-\\d{2}").matches(v) || v < "2020-01-01" || v > "2100-12-31") return false
    val f = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { isLenient = false }
    // A 30th of February matches the pattern, but the strict parse throws and runCatching turns
    // that into false.
    return runCatching { f.format(f.parse(v)!!) == v }.getOrDefault(false)
}
