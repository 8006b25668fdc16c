/*
 * Stand-in server logic: the machine actions of the callable "materieelBeheer" (list, request and
 * return, approval by the warehouse, workshop intake, completion and photo reports), because the
 * real functions can't be reached here. Statuses: Beschikbaar, Uitgeleend, Werkplaats, Incompleet,
 * Nog niet vastgesteld.
 */
package com.raltemex.stubs

import com.google.firebase.functions.FirebaseFunctionsException.Code
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private const val WACHT = "wacht"
private const val GEEN_WERKPLAATS = "Geen werkplaatsrechten."

private fun machine(a: Aanroep): JSONObject =
    a.staat.getJSONObject("machines").optJSONObject(a.data.tekst("id")) ?: throw weiger(Code.NOT_FOUND, "Deze machine is niet gevonden.")

private fun JSONObject.aanvraagOpen() = optJSONObject("aanvraag")?.tekst("status") == WACHT

/** Employees get their own machines in full and an overview of all; the others get every machine. */
internal fun lijst(a: Aanroep): JSONObject {
    val alle = a.staat.getJSONObject("machines").waarden()
    val overzicht = alle.map {
        JSONObject().put("id", it.tekst("id")).put("naam", it.tekst("naam")).put("status", it.tekst("status")).put("aanvraagOpen", it.aanvraagOpen())
    }
    val machines = if (a.rol == "medewerker") alle.filter { it.tekst("medewerkerUid") == a.uid } else alle
    return JSONObject().put("machines", JSONArray(machines)).put("overzicht", JSONArray(overzicht))
}

/** A scan asks the warehouse for the machine, or lends it at once where the project needs no approval. */
internal fun scanRegistreren(a: Aanroep): JSONObject {
    val bestemming = a.data.tekst("bestemming").trim()
    if (bestemming.isEmpty() || bestemming.length > 200) throw weiger(Code.INVALID_ARGUMENT, "Vul een bestemming in (maximaal 200 tekens).")
    val m = machine(a)
    if (m.tekst("status") != "Beschikbaar" || m.aanvraagOpen()) {
        throw weiger(Code.FAILED_PRECONDITION, "Deze machine is nu niet beschikbaar. Neem contact op met het magazijn.")
    }
    val naam = a.gebruiker.tekst("naam")
    if (a.goedkeuringVereist) {
        m.put("aanvraag", JSONObject().put("id", UUID.randomUUID().toString()).put("status", WACHT).put("uid", a.uid)
            .put("naam", naam).put("bestemming", bestemming).put("tijdstip", nu()))
    } else {
        uitgeven(m, a.uid, naam, bestemming)
    }
    return JSONObject().put("status", if (a.goedkeuringVereist) "aangevraagd" else "Uitgeleend")
}

private fun uitgeven(m: JSONObject, uid: String, naam: String, bestemming: String) {
    m.put("status", "Uitgeleend").put("medewerkerUid", uid).put("medewerker", naam).put("bestemming", bestemming).put("registratietijd", nu())
}

internal fun retour(a: Aanroep): JSONObject {
    val m = machine(a)
    if (m.tekst("status") != "Uitgeleend" || m.tekst("medewerkerUid") != a.uid) {
        throw weiger(Code.FAILED_PRECONDITION, "Deze machine staat niet op jouw naam. Vernieuw het overzicht.")
    }
    terugInMagazijn(m, ontbrekend(m, a.data))
    return JSONObject().put("status", m.tekst("status"))
}

/** Parts not ticked as present count as missing; a part the machine lacks is refused. */
private fun ontbrekend(m: JSONObject, data: JSONObject): List<String> {
    val onderdelen = m.teksten("onderdelen")
    val aanwezig = data.teksten("aanwezig")
    if (!onderdelen.containsAll(aanwezig)) throw weiger(Code.INVALID_ARGUMENT, "Een aangevinkt onderdeel hoort niet bij deze machine.")
    return onderdelen - aanwezig.toSet()
}

private fun terugInMagazijn(m: JSONObject, ontbrekend: List<String>) {
    m.put("status", if (ontbrekend.isEmpty()) "Beschikbaar" else "Incompleet").put("ontbrekend", JSONArray(ontbrekend))
        .put("bestemming", "Magazijn").put("registratietijd", nu())
    m.remove("medewerkerUid")
    m.remove("medewerker")
}

internal fun aanvraagGoedkeuren(a: Aanroep) = behandelAanvraag(a, true)

internal fun aanvraagAfwijzen(a: Aanroep) = behandelAanvraag(a, false)

private fun behandelAanvraag(a: Aanroep, goed: Boolean): JSONObject {
    a.alleen("magazijn")
    val m = machine(a)
    val aanvraag = m.optJSONObject("aanvraag")?.takeIf { m.aanvraagOpen() && it.tekst("id") == a.data.tekst("aanvraagId") }
        ?: throw weiger(Code.FAILED_PRECONDITION, "Deze aanvraag is al behandeld of niet meer beschikbaar.")
    aanvraag.put("status", if (goed) "goedgekeurd" else "afgewezen").put("behandeldDoor", a.uid)
    if (goed) uitgeven(m, aanvraag.tekst("uid"), aanvraag.tekst("naam"), aanvraag.tekst("bestemming"))
    return JSONObject().put("status", aanvraag.tekst("status"))
}

internal fun bijzonderheidGezien(a: Aanroep): JSONObject {
    a.alleen("magazijn")
    val melding = machine(a).optJSONObject("bijzonderheid")?.takeIf { it.tekst("id") == a.data.tekst("meldingId") }
        ?: throw weiger(Code.FAILED_PRECONDITION, "Er is inmiddels een nieuwere melding voor deze machine.")
    melding.put("gezien", true)
    return JSONObject()
}

/** Intake ends a loan and turns down a waiting request; werkplaats.sinds is the version of the stay. */
internal fun werkplaatsStart(a: Aanroep): JSONObject {
    a.alleen("werkplaats", melding = GEEN_WERKPLAATS)
    val m = machine(a)
    if (m.tekst("status") == "Werkplaats") throw weiger(Code.FAILED_PRECONDITION, "Deze machine staat al in de werkplaats. Vernieuw het overzicht.")
    val notitie = notitie(a.data)
    val ontbreekt = ontbrekend(m, a.data)
    m.optJSONObject("aanvraag")?.takeIf { m.aanvraagOpen() }?.put("status", "afgewezen")
    m.remove("medewerkerUid")
    m.remove("medewerker")
    // Later than the last registration, so a new stay never repeats an old version.
    val sinds = maxOf(nu(), (m.getal("registratietijd") ?: 0L) + 1)
    m.put("status", "Werkplaats").put("bestemming", "Werkplaats").put("registratietijd", sinds).put(
        "werkplaats",
        JSONObject().put("sinds", sinds).put("monteurUid", a.uid).put("monteurNaam", a.gebruiker.tekst("naam")).put("notitie", notitie)
            .put("ontvangstGecontroleerd", a.data.optBoolean("ontvangstGecontroleerd")).put("ontbreektBijBinnenkomst", JSONArray(ontbreekt)),
    )
    return JSONObject().put("versie", sinds)
}

internal fun werkplaatsKlaar(a: Aanroep): JSONObject {
    a.alleen("werkplaats", melding = GEEN_WERKPLAATS)
    val m = inWerkplaats(a)
    val notitie = notitie(a.data)
    val ontbreekt = ontbrekend(m, a.data)
    m.remove("werkplaats")
    m.put("werkplaatsNotitie", notitie)
    terugInMagazijn(m, ontbreekt)
    return JSONObject().put("status", m.tekst("status"))
}

private fun notitie(data: JSONObject) = data.tekst("notitie").trim().also {
    if (it.length > 2000) throw weiger(Code.INVALID_ARGUMENT, "De bijzonderheden zijn te lang (maximaal 2000 tekens).")
}

/** The machine must still be in the stay the client read (its versie). */
private fun inWerkplaats(a: Aanroep): JSONObject {
    val m = machine(a)
    if (m.tekst("status") != "Werkplaats" || m.optJSONObject("werkplaats")?.getal("sinds") != a.data.getal("versie")) {
        throw weiger(Code.FAILED_PRECONDITION, "De werkplaatsregistratie is intussen gewijzigd. Vernieuw het overzicht.")
    }
    return m
}

internal fun werkplaatsFoto(a: Aanroep): JSONObject {
    a.alleen("werkplaats", melding = GEEN_WERKPLAATS)
    val meldingId = a.data.tekst("meldingId")
    val meldingen = a.staat.map("meldingen")
    // A resend after a lost answer repeats the report id; the report is kept once.
    if (meldingen.has(meldingId)) return JSONObject()
    val m = inWerkplaats(a)
    val tekst = a.data.tekst("tekst").trim()
    val foto = runCatching { Base64.getDecoder().decode(a.data.tekst("foto")) }.getOrNull()
    if (!UUID_VORM.matches(meldingId) || tekst.isEmpty() || tekst.length > 1000 || foto == null || foto.isEmpty() || foto.size > 2_000_000) {
        throw weiger(Code.INVALID_ARGUMENT, "Foto of omschrijving ontbreekt of is te groot.")
    }
    meldingen.put(meldingId, JSONObject().put("machineId", m.tekst("id")).put("tekst", tekst).put("foto", a.data.tekst("foto")).put("door", a.uid).put("tijdstip", nu()))
    m.put("bijzonderheid", JSONObject().put("id", meldingId).put("tekst", tekst).put("gezien", false).put("tijdstip", nu()))
    return JSONObject()
}

internal fun werkplaatsFotoLezen(a: Aanroep): JSONObject {
    a.alleen("magazijn", "werkplaats")
    val melding = a.staat.map("meldingen").optJSONObject(a.data.tekst("meldingId")) ?: throw weiger(Code.NOT_FOUND, "Deze melding bestaat niet.")
    return JSONObject().put("foto", melding.tekst("foto")).put("tekst", melding.tekst("tekst"))
}
