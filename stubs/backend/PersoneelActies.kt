/*
 * Stand-in server logic: the staff actions (colleagues, phone numbers, accounts, hours and
 * certificates) of the callables "materieelBeheer" and "maakMedewerker", because the real
 * functions can't be reached here.
 */
package com.raltemex.stubs

import com.google.firebase.functions.FirebaseFunctionsException.Code
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private fun gebruikers(a: Aanroep) = a.staat.getJSONObject("gebruikers")

private fun profiel(g: JSONObject) = JSONObject().put("uid", g.tekst("uid")).put("naam", g.tekst("naam"))
    .put("telefoon", g.tekst("telefoon")).put("rol", g.opt("rol")).put("email", g.tekst("email"))

private fun actief(a: Aanroep) = gebruikers(a).waarden().filter { it.opt("actief") != false }

internal fun collegas(a: Aanroep): JSONObject = JSONObject()
    .put("collegas", JSONArray(actief(a).filter { it.tekst("rol") in ROLLEN }.map(::profiel)))
    .put("magazijnTelefoon", a.staat.tekst("magazijnTelefoon"))

/** Everyone the warehouse can manage: every active account but its own. */
internal fun contacten(a: Aanroep): JSONObject {
    a.alleen("magazijn")
    return JSONObject().put("gebruikers", JSONArray(actief(a).filter { it.tekst("uid") != a.uid }.map(::profiel)))
        .put("magazijnTelefoon", a.staat.tekst("magazijnTelefoon"))
}

/** Empty clears the number; otherwise 7 to 15 digits, maybe after +, with spaces, brackets or hyphens. */
private fun telefoon(data: JSONObject) = data.tekst("telefoon").trim().also {
    if (it.isNotEmpty() && !it.replace(Regex("[ ()-]"), "").matches(Regex("\\+?[0-9]{7,15}"))) {
        throw weiger(Code.INVALID_ARGUMENT, "Gebruik 7 tot 15 cijfers, eventueel met + en spaties.")
    }
}

internal fun telefoonOpslaan(a: Aanroep): JSONObject {
    a.alleen("magazijn")
    val nummer = telefoon(a.data)
    val doel = a.data.tekst("gebruikerUid")
    if (doel == "magazijn") {
        a.staat.put("magazijnTelefoon", nummer)
    } else {
        (gebruikers(a).optJSONObject(doel) ?: throw weiger(Code.NOT_FOUND, "Deze gebruiker bestaat niet.")).put("telefoon", nummer)
    }
    return JSONObject()
}

/** Access stops and the sign-in goes; the profile stays, so the issue history keeps its names. */
internal fun medewerkerVerwijderen(a: Aanroep): JSONObject {
    a.alleen("magazijn")
    val doel = a.data.tekst("gebruikerUid")
    val gebruiker = gebruikers(a).optJSONObject(doel)?.takeIf { it.opt("actief") != false }
        ?: throw weiger(Code.FAILED_PRECONDITION, "Deze medewerker is al verwijderd.")
    if (doel == a.uid) throw weiger(Code.FAILED_PRECONDITION, "Je kunt je eigen account niet verwijderen.")
    if (a.staat.getJSONObject("machines").waarden().any { it.tekst("medewerkerUid") == doel }) {
        throw weiger(Code.FAILED_PRECONDITION, "Deze medewerker heeft nog machines op naam. Meld die eerst retour.")
    }
    gebruiker.put("actief", false).put("verwijderd", true)
    return JSONObject()
}

internal fun maakMedewerker(a: Aanroep): JSONObject {
    a.alleen("magazijn", melding = "Alleen het magazijn mag accounts aanmaken.")
    val naam = a.data.tekst("naam").trim()
    val email = a.data.tekst("email").trim().lowercase()
    val wachtwoord = a.data.tekst("wachtwoord")
    if (naam.isEmpty() || naam.length > 100 || !EMAIL.matches(email) || wachtwoord.length !in 12..128) {
        throw weiger(Code.INVALID_ARGUMENT, "Controleer de naam, het e-mailadres en de wachtwoordlengte.")
    }
    val nummer = telefoon(a.data)
    if (gebruikers(a).waarden().any { it.tekst("email").equals(email, true) && !it.optBoolean("verwijderd") }) {
        throw weiger(Code.ALREADY_EXISTS, "Dit e-mailadres heeft al een account.")
    }
    val uid = UUID.randomUUID().toString().replace("-", "").take(28)
    gebruikers(a).put(uid, JSONObject().put("uid", uid).put("email", email).put("wachtwoord", wachtwoord).put("naam", naam)
        .put("telefoon", nummer).put("rol", "medewerker").put("actief", true))
    return JSONObject().put("uid", uid)
}

internal fun mijnCertificaten(a: Aanroep): JSONObject =
    JSONObject().put("opleidingen", a.staat.map("certificaten").optJSONArray(a.uid) ?: JSONArray())

private fun weken(a: Aanroep) = a.staat.map("uren").map(a.uid)

internal fun urenLijst(a: Aanroep): JSONObject = JSONObject().put("weken", JSONArray(weken(a).waarden().sortedByDescending { it.tekst("week") }))

/** The whole row list of the week replaces the stored one. */
internal fun urenOpslaan(a: Aanroep): JSONObject {
    val week = bewerkbareWeek(a)
    val regels = regels(a.data, LocalDate.parse(week.tekst("week")))
    week.put("regels", JSONArray(regels)).put("versie", week.getal("versie")!! + 1)
        .put("totaalMinuten", regels.sumOf { minuten(it.tekst("tot")) - minuten(it.tekst("van")) - it.getLong("pauze") })
    weken(a).put(week.tekst("week"), week)
    return JSONObject().put("versie", week.getal("versie"))
}

internal fun urenIndienen(a: Aanroep): JSONObject {
    val week = bewerkbareWeek(a)
    if ((week.optJSONArray("regels")?.length() ?: 0) == 0) throw weiger(Code.FAILED_PRECONDITION, "Sla eerst minstens één regel op.")
    week.put("status", "ingediend").put("versie", week.getal("versie")!! + 1)
    return JSONObject().put("versie", week.getal("versie"))
}

/** The week as the client last read it (versie), still open; an unknown week is an empty concept. */
private fun bewerkbareWeek(a: Aanroep): JSONObject {
    val maandag = runCatching { LocalDate.parse(a.data.tekst("week")) }.getOrNull()
    if (maandag == null || maandag.dayOfWeek != DayOfWeek.MONDAY || maandag > LocalDate.now()) throw weiger(Code.INVALID_ARGUMENT, "Ongeldige week.")
    val week = weken(a).optJSONObject(maandag.toString())
        ?: JSONObject().put("week", maandag.toString()).put("versie", 0).put("status", "concept").put("regels", JSONArray()).put("totaalMinuten", 0)
    if (week.getal("versie") != a.data.getal("versie")) throw weiger(Code.FAILED_PRECONDITION, "Deze week is intussen gewijzigd. Vernieuw en probeer opnieuw.")
    if (week.tekst("status") !in listOf("concept", "teruggestuurd")) throw weiger(Code.FAILED_PRECONDITION, "Deze week is ingediend en kan niet meer worden gewijzigd.")
    return week
}

private val TIJD = Regex("([01][0-9]|2[0-3]):[0-5][0-9]")

private fun minuten(tijd: String) = tijd.take(2).toLong() * 60 + tijd.takeLast(2).toLong()

/** Checks each row (date in the week and not ahead, times, break, type, place) and overlap per day. */
private fun regels(data: JSONObject, maandag: LocalDate): List<JSONObject> {
    val lijst = data.optJSONArray("regels") ?: JSONArray()
    val regels = List(lijst.length()) { i ->
        val r = lijst.getJSONObject(i)
        fun fout(tekst: String): Nothing = throw weiger(Code.INVALID_ARGUMENT, "Regel ${i + 1}: $tekst")
        val dag = runCatching { LocalDate.parse(r.tekst("datum")) }.getOrNull()
        if (dag == null || dag < maandag || dag > maandag.plusDays(6) || dag > LocalDate.now()) fout("kies een datum in deze week, niet na vandaag.")
        val van = r.tekst("van")
        val tot = r.tekst("tot")
        if (!TIJD.matches(van) || !TIJD.matches(tot) || tot <= van) fout("de eindtijd moet na de begintijd liggen.")
        val pauze = r.getal("pauze") ?: -1
        if (pauze < 0 || pauze >= minuten(tot) - minuten(van)) fout("de pauze past niet in de gewerkte tijd.")
        if (r.tekst("type") !in listOf("project", "bedrijf")) fout("kies project of uitgeleend.")
        val bestemming = r.tekst("bestemming").trim()
        if (bestemming.isEmpty() || bestemming.length > 200) fout("vul het project of de bestemming in.")
        val toelichting = r.tekst("toelichting").trim()
        if (toelichting.length > 1000) fout("de toelichting is te lang.")
        JSONObject().put("datum", dag.toString()).put("van", van).put("tot", tot).put("pauze", pauze).put("type", r.tekst("type"))
            .put("bestemming", bestemming).put("toelichting", toelichting)
    }.sortedWith(compareBy({ it.tekst("datum") }, { it.tekst("van") }))
    regels.zipWithNext().firstOrNull { (een, twee) -> een.tekst("datum") == twee.tekst("datum") && twee.tekst("van") < een.tekst("tot") }
        ?.let { throw weiger(Code.INVALID_ARGUMENT, "De regels op ${it.first.tekst("datum")} overlappen.") }
    return regels
}
