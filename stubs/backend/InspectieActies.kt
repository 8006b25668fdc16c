/*
 * Stand-in server logic: the inspection actions of the callable "materieelBeheer" (list, detail,
 * save, submit and the PDF report), because the real functions can't be reached here. A stored
 * inspection's versie counts its saves; a save or submit must send the versie it last read.
 */
package com.raltemex.stubs

import com.google.firebase.functions.FirebaseFunctionsException.Code
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.time.LocalDate
import java.util.Base64
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private fun inspecties(a: Aanroep) = a.staat.map("inspecties")

// Authors see their own inspections, the warehouse sees all.
private fun zichtbaar(a: Aanroep, i: JSONObject) = i.tekst("door") == a.uid || a.rol == "magazijn"

private fun inspectie(a: Aanroep): JSONObject = inspecties(a).optJSONObject(a.data.tekst("id"))?.takeIf { zichtbaar(a, it) }
    ?: throw weiger(Code.NOT_FOUND, "Deze inspectie is niet gevonden.")

private fun antwoorden(i: JSONObject): List<JSONObject> =
    i.optJSONArray("antwoorden")?.let { lijst -> List(lijst.length()) { lijst.optJSONObject(it) ?: JSONObject() } } ?: emptyList()

internal fun inspectieLijst(a: Aanroep): JSONObject = JSONObject().put(
    "inspecties",
    JSONArray(
        inspecties(a).waarden().filter { zichtbaar(a, it) }.sortedByDescending { it.tekst("datum") }.map { i ->
            JSONObject().apply { listOf("id", "project", "bedrijf", "datum", "locatie", "status", "mailStatus").forEach { put(it, i.opt(it)) } }
                .put("openActies", antwoorden(i).count { it.tekst("status") == "fout" })
        },
    ),
)

internal fun inspectieDetail(a: Aanroep): JSONObject = JSONObject().put("inspectie", inspectie(a))

internal fun inspectieOpslaan(a: Aanroep): JSONObject {
    val id = a.data.tekst("id")
    val nieuw = a.data.optJSONObject("inspectie")
    if (!UUID_VORM.matches(id) || nieuw == null || nieuw.tekst("id") != id) throw weiger(Code.INVALID_ARGUMENT, "Ongeldige inspectie.")
    val oud = inspecties(a).optJSONObject(id)
    eigenConcept(a, oud)
    if (antwoorden(nieuw).count { it.tekst("foto").isNotBlank() } > 3) throw weiger(Code.INVALID_ARGUMENT, "Maximaal 3 foto’s per inspectie.")
    val versie = (oud?.getal("versie") ?: 0L) + 1
    inspecties(a).put(id, nieuw.put("versie", versie).put("status", "concept").put("door", a.uid))
    return JSONObject().put("versie", versie)
}

internal fun inspectieIndienen(a: Aanroep): JSONObject {
    val i = inspectie(a)
    eigenConcept(a, i)
    if (a.data.opt("bevestigd") != true) throw weiger(Code.INVALID_ARGUMENT, "Bevestig het indienen.")
    onvolledig(i)?.let { throw weiger(Code.FAILED_PRECONDITION, it) }
    i.put("status", "ingediend").put("versie", i.getal("versie")!! + 1).put("ingediendOp", nu()).put("mailStatus", "wacht")
    return JSONObject().put("versie", i.getal("versie"))
}

/** Only the author's own concept, in the version the client last read, can change. */
private fun eigenConcept(a: Aanroep, oud: JSONObject?) {
    if (oud != null && oud.tekst("door") != a.uid) throw weiger(Code.PERMISSION_DENIED, "Dit is de inspectie van een collega.")
    if ((oud?.getal("versie") ?: 0L) != a.data.getal("versie")) throw weiger(Code.FAILED_PRECONDITION, "Deze inspectie is intussen gewijzigd. Open de nieuwste versie.")
    if (oud != null && oud.tekst("status") != "concept") throw weiger(Code.FAILED_PRECONDITION, "Deze inspectie is al ingediend en kan niet meer worden aangepast.")
}

/** The server's own check before submitting; a message names the question it is about. */
private fun onvolledig(i: JSONObject): String? {
    if (i.tekst("project").isBlank() && i.tekst("bedrijf").isBlank()) return "Vul een project of bedrijf in."
    listOf("locatie", "aanspreekpunt", "werkzaamheden").firstOrNull { i.tekst(it).isBlank() }?.let { return "Vul het veld $it in." }
    val datum = runCatching { LocalDate.parse(i.tekst("datum")) }.getOrNull()
    if (datum == null || datum > LocalDate.now()) return "Vul een geldige inspectiedatum in, uiterlijk vandaag."
    val antwoorden = antwoorden(i)
    for (n in 1..39) {
        val antwoord = antwoorden.getOrNull(n - 1) ?: JSONObject()
        val status = antwoord.tekst("status")
        if (status !in listOf("ok", "fout", "nvt")) return "Vraag $n is niet beantwoord."
        if (status == "fout" && listOf("toelichting", "vervolgactie", "verantwoordelijke", "deadline").any { antwoord.tekst(it).isBlank() }) {
            return "Vraag $n: vul waarneming, vervolgactie, verantwoordelijke en uiterste datum in."
        }
        if (status == "fout" && antwoord.optBoolean("directGevaar") && antwoord.tekst("maatregel").isBlank()) return "Vraag $n: vul de maatregel bij direct gevaar in."
    }
    if (i.tekst("besproken") !in listOf("ja", "nee")) return "Geef aan of de bevindingen zijn besproken."
    if (i.tekst("besproken") == "nee" && i.tekst("besprekingToelichting").isBlank()) return "Licht toe waarom de bevindingen niet zijn besproken."
    return null
}

internal fun inspectiePdf(a: Aanroep): JSONObject {
    val i = inspectie(a)
    val regels = mutableListOf("Inspectierapport", "")
    fun velden(bron: JSONObject, namen: List<String>, inspring: String = "") =
        namen.forEach { naam -> bron.tekst(naam).takeIf { it.isNotBlank() }?.let { regels += "$inspring$naam: $it" } }
    velden(i, listOf("project", "bedrijf", "locatie", "aanspreekpunt", "werkzaamheden", "datum", "status"))
    i.optJSONObject("gps")?.let { regels += "gps: ${it.optDouble("breedtegraad")}, ${it.optDouble("lengtegraad")}" }
    antwoorden(i).forEachIndexed { n, antwoord ->
        val status = mapOf("ok" to "In orde", "fout" to "Niet in orde", "nvt" to "Niet van toepassing")[antwoord.tekst("status")] ?: "Niet beantwoord"
        regels += "Vraag ${n + 1}: $status"
        velden(antwoord, listOf("toelichting", "vervolgactie", "verantwoordelijke", "deadline", "maatregel"), "    ")
        if (antwoord.optBoolean("directGevaar")) regels += "    Direct gevaar" + if (antwoord.optBoolean("stilgelegd")) ", werk stilgelegd" else ""
        if (antwoord.tekst("foto").isNotBlank()) regels += "    Met foto"
    }
    regels += ""
    velden(i, listOf("besproken", "besprekingToelichting", "algemeen"))
    return JSONObject().put("pdf", Base64.getEncoder().encodeToString(pdf(regels)))
}

private val CP1252 = Charset.forName("windows-1252")

/** A plain PDF 1.4 in Helvetica: long lines wrapped at 90 characters, 52 lines a page. */
private fun pdf(regels: List<String>): ByteArray {
    val paginas = regels.flatMap { if (it.isEmpty()) listOf("") else it.chunked(90) }.chunked(52)
    val objecten = mutableListOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [${paginas.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${paginas.size} >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
    )
    paginas.forEach { pagina ->
        val inhoud = "BT /F1 10 Tf 14 TL 50 800 Td\n" +
            pagina.joinToString("") { "(" + it.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") '\n" } + "ET"
        objecten += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents ${objecten.size + 2} 0 R >>"
        objecten += "<< /Length ${inhoud.toByteArray(CP1252).size} >>\nstream\n$inhoud\nendstream"
    }
    val uit = ByteArrayOutputStream()
    fun schrijf(tekst: String) = uit.write(tekst.toByteArray(CP1252))
    schrijf("%PDF-1.4\n")
    val posities = objecten.mapIndexed { n, obj -> uit.size().also { schrijf("${n + 1} 0 obj\n$obj\nendobj\n") } }
    val xref = uit.size()
    schrijf("xref\n0 ${objecten.size + 1}\n0000000000 65535 f \n" + posities.joinToString("") { String.format(Locale.ROOT, "%010d 00000 n \n", it) })
    schrijf("trailer\n<< /Size ${objecten.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return uit.toByteArray()
}
