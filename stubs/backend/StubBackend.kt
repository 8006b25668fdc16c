/*
 * Stand-in for the company's Firebase project on the server side (Auth accounts, the Firestore
 * user documents and the callable functions "materieelBeheer" and "maakMedewerker"), because the
 * real project can't be reached here. All state is one JSON tree in memory, loaded from
 * seed.json; reset() loads it again. The actions themselves sit in the files next to this one.
 */
package com.raltemex.stubs

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.FirebaseFunctionsException.Code
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object StubBackend {
    /** A password-reset mail the backend has sent, so a test can see it. */
    data class Herstelmail(val email: String, val taal: String?)

    val herstelmails = mutableListOf<Herstelmail>()

    /** While true every request fails as without a connection. */
    @Volatile
    var offline = false

    private var staat = JSONObject()

    private val acties: Map<String, (Aanroep) -> JSONObject> = mapOf(
        "lijst" to ::lijst, "scanRegistreren" to ::scanRegistreren, "retour" to ::retour,
        "aanvraagGoedkeuren" to ::aanvraagGoedkeuren, "aanvraagAfwijzen" to ::aanvraagAfwijzen,
        "bijzonderheidGezien" to ::bijzonderheidGezien, "werkplaatsStart" to ::werkplaatsStart,
        "werkplaatsKlaar" to ::werkplaatsKlaar, "werkplaatsFoto" to ::werkplaatsFoto,
        "werkplaatsFotoLezen" to ::werkplaatsFotoLezen, "collegas" to ::collegas, "contacten" to ::contacten,
        "telefoonOpslaan" to ::telefoonOpslaan, "medewerkerVerwijderen" to ::medewerkerVerwijderen,
        "urenLijst" to ::urenLijst, "urenOpslaan" to ::urenOpslaan, "urenIndienen" to ::urenIndienen,
        "mijnCertificaten" to ::mijnCertificaten, "inspectieLijst" to ::inspectieLijst,
        "inspectieDetail" to ::inspectieDetail, "inspectieOpslaan" to ::inspectieOpslaan,
        "inspectieIndienen" to ::inspectieIndienen, "inspectiePdf" to ::inspectiePdf,
    )

    init {
        reset()
    }

    /**
     * Loads seed.json again (folder from the system property widd.stubs, default "stubs"), forgets
     * the sent mails and every FirebaseApp, so each app signs in afresh.
     */
    @Synchronized
    fun reset() {
        staat = JSONObject(File(System.getProperty("widd.stubs") ?: "stubs", "backend/seed.json").readText())
        // The seed keys records by id; the records carry it too, as the answers need it.
        for (soort in listOf("gebruikers" to "uid", "machines" to "id")) {
            val map = staat.getJSONObject(soort.first)
            map.keys().forEach { map.getJSONObject(it).put(soort.second, it) }
        }
        herstelmails.clear()
        offline = false
        FirebaseApp.wisAlles()
    }

    @Synchronized
    fun aanmelden(email: String, wachtwoord: String): JSONObject {
        val account = account(email)
        if (account.tekst("wachtwoord") != wachtwoord) throw FirebaseAuthException("ERROR_WRONG_PASSWORD", "Het wachtwoord is onjuist.")
        return JSONObject().put("uid", account.tekst("uid")).put("email", account.tekst("email"))
    }

    @Synchronized
    fun herstelmail(email: String, taal: String?) {
        herstelmails += Herstelmail(account(email).tekst("email"), taal)
    }

    private fun account(email: String): JSONObject {
        if (offline) throw FirebaseNetworkException("Geen verbinding met de server.")
        if (!EMAIL.matches(email)) throw FirebaseAuthException("ERROR_INVALID_EMAIL", "Het e-mailadres is ongeldig.")
        return staat.getJSONObject("gebruikers").waarden().firstOrNull { it.tekst("email").equals(email, true) && !it.optBoolean("verwijderd") }
            ?: throw FirebaseAuthException("ERROR_USER_NOT_FOUND", "Er is geen account met dit e-mailadres.")
    }

    /** Firestore: only gebruikers/{uid} exists; the password stays in Auth. */
    @Synchronized
    fun document(collectie: String, id: String): Map<String, Any?>? {
        if (offline) throw FirebaseNetworkException("Geen verbinding met de server.")
        val gebruiker = staat.getJSONObject("gebruikers").optJSONObject(id)?.takeIf { collectie == "gebruikers" } ?: return null
        return gebruiker.keys().asSequence().filter { it != "wachtwoord" }.associateWith { gebruiker.get(it) }
    }

    /** Runs a callable function as the user uid of the project; the answer is a copy. */
    @Synchronized
    fun roep(functie: String, projectId: String, uid: String?, data: JSONObject): JSONObject {
        if (offline) throw weiger(Code.UNAVAILABLE, "Geen verbinding met de server.")
        val gebruiker = uid?.let { staat.getJSONObject("gebruikers").optJSONObject(it) } ?: throw weiger(Code.UNAUTHENTICATED, "Log opnieuw in.")
        val aanroep = Aanroep(staat, projectId, uid, gebruiker, data)
        val antwoord = try {
            when (functie) {
                "maakMedewerker" -> maakMedewerker(aanroep)
                "materieelBeheer" -> {
                    aanroep.alleen(*ROLLEN.toTypedArray())
                    (acties[data.tekst("actie")] ?: throw weiger(Code.INVALID_ARGUMENT, "Onbekende actie.")).invoke(aanroep)
                }
                else -> throw weiger(Code.NOT_FOUND, "De functie $functie bestaat niet.")
            }
        } catch (e: JSONException) {
            throw weiger(Code.INVALID_ARGUMENT, "Ongeldige invoer.")
        }
        return JSONObject(antwoord.toString())
    }
}

/** One call of a function: who calls, for which project, with what. */
internal class Aanroep(val staat: JSONObject, val projectId: String, val uid: String, val gebruiker: JSONObject, val data: JSONObject) {
    val rol get() = gebruiker.tekst("rol")
    val goedkeuringVereist get() = staat.optJSONObject("projecten")?.optJSONObject(projectId)?.optBoolean("goedkeuringVereist", true) != false

    /** Only an active account with one of these roles may go on. */
    fun alleen(vararg rollen: String, melding: String = "Je mag dit niet uitvoeren.") {
        if (gebruiker.opt("actief") == false || rol !in rollen) throw weiger(Code.PERMISSION_DENIED, melding)
    }
}

internal val ROLLEN = listOf("magazijn", "werkplaats", "medewerker")
internal val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
internal val UUID_VORM = Regex("[0-9a-fA-F-]{36}")

internal fun weiger(code: Code, melding: String) = FirebaseFunctionsException(melding, code)

internal fun nu() = System.currentTimeMillis()

/** Text field or "" (JSON null and other types included). */
internal fun JSONObject.tekst(naam: String) = opt(naam) as? String ?: ""

internal fun JSONObject.getal(naam: String) = (opt(naam) as? Number)?.toLong()

internal fun JSONObject.teksten(naam: String): List<String> = optJSONArray(naam)?.let { lijst ->
    List(lijst.length()) { lijst.opt(it) as? String ?: throw weiger(Code.INVALID_ARGUMENT, "Ongeldige lijst $naam.") }
} ?: emptyList()

/** The child object, made on first use. */
internal fun JSONObject.map(naam: String): JSONObject = optJSONObject(naam) ?: JSONObject().also { put(naam, it) }

internal fun JSONObject.waarden(): List<JSONObject> = keys().asSequence().map { getJSONObject(it) }.toList()
