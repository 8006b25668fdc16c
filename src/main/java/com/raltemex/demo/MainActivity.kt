/*
 * Cancels any queued unique WorkManager job for warehouse push registration, then shows the
 * Compose UI.
 */
/*
 * Builds the app's top-level Compose navigation and checks imported backup JSON. KlantApp picks a
 * screen from the access object's state. Admitted users reach a menu whose buttons set a string
 * state, and feature switches hide those buttons and guard their screens. controleerFoxBackup
 * reads a backup field by field and throws on the first mismatch, using the two typed-read
 * extensions below.
 */
package com.raltemex.demo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.work.WorkManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Annuleer een eventueel nog ingeplande push-registratie.
        WorkManager.getInstance(this).cancelUniqueWork("magazijn-push-registratie")
        setContent { ForemanApp() }
    }
}

@Composable
internal fun KlantApp(modifier: Modifier = Modifier) {
    val toegang = rememberAccountToegang()
    // Keyed on toegang.uid, so a different account logging in discards the remembered screen and
    // starts again at "menu".
    var scherm = remember(toegang.uid) {
        mutableStateOf("menu")
    }
    var startMetQr = remember {
        mutableStateOf(false)
    }
    var usersOpen = remember {
        mutableStateOf(false)
    }
    if (KlantProfiel.aan("push")) MagazijnPushToestemming(toegang)
    // The order of checks matters. An account that is not admitted always sees AccountScherm, and
    // the "medewerker" role is tested before the workshop flag, so such a user never reaches the
    // menu.
    if (!toegang.toegelaten) {
        AccountScherm(toegang, modifier)
    } else if (toegang.rol == "medewerker") {
        MedewerkerMachines(toegang, modifier)
    } else if (toegang.werkplaats && !KlantProfiel.aan("werkplaats")) {
        Column(modifier = modifier.padding(24.dp)) {
            Text("De werkplaats is niet opgenomen in deze klantversie.")
            AccountBalk(toegang)
        }
    } else {
        fun naarMenu() { scherm.value = "menu" }
        when {
            scherm.value == "materieel" -> {
                // No feature check applies here, so every admitted user can open this screen;
                // startMetQr only picks its starting mode.
                CentraalMaterieel(toegang, { naarMenu() }, {}, modifier, startMetQr.value)
            }
            // If a route's feature is off, it does not match, so a leftover value such as "uren"
            // falls through to the menu.
            scherm.value == "uren" && KlantProfiel.aan("uren") -> PersoneelZelfservice(toegang, false, { naarMenu() }, modifier)
            scherm.value == "certificaten" && KlantProfiel.aan("opleidingen") -> PersoneelZelfservice(toegang, true, { naarMenu() }, modifier)
            scherm.value == "inspecties" && KlantProfiel.aan("inspecties") -> InspectieScherm(toegang, { naarMenu() }, modifier)
            scherm.value == "collegas" && KlantProfiel.aan("collegas") -> CollegasScherm(toegang, { naarMenu() }, modifier)
            else -> Column(
                modifier = modifier
                    .fillMaxSize()
                    .padding(24.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(KlantProfiel.naam, style = MaterialTheme.typography.headlineSmall)
                AccountBalk(toegang)
                Button(onClick = { startMetQr.value = false; scherm.value = "materieel" }) { Text(if (toegang.werkplaats) "Werkplaats" else "Mijn machines en overzicht") }
                if (KlantProfiel.aan("qr")) Button(onClick = { startMetQr.value = true; scherm.value = "materieel" }) { Text("Machine-QR lezen") }
                if (KlantProfiel.aan("uren")) Button(onClick = { scherm.value = "uren" }) { Text("Mijn uren") }
                if (KlantProfiel.aan("opleidingen")) Button(onClick = { scherm.value = "certificaten" }) { Text("Mijn opleidingen") }
                if (KlantProfiel.aan("inspecties")) Button(onClick = { scherm.value = "inspecties" }) { Text("Machine-inspecties") }
                if (KlantProfiel.aan("collegas")) Button(onClick = { scherm.value = "collegas" }) { Text("Mijn collega's") }
                if (toegang.magazijn) Button(onClick = { usersOpen.value = true }) { Text("Gebruikers en rechten") }
                Text(if (KlantProfiel.goedkeuringVereist) "Een scan wordt eerst door het magazijn goedgekeurd." else "Een beschikbare machine wordt na bevestiging direct op jouw naam geregistreerd.")
            }
        }
        // This sits after the when, so the management panel is drawn over whichever screen is
        // active. Losing the magazijn right stops it being composed.
        if (usersOpen.value && toegang.magazijn) GebruikersBeheer(toegang) { usersOpen.value = false }
    }
}

// Validates a backup JSON document and returns its parsed contents.
private fun controleerFoxBackup(raw: String): FoxBackup {
    // Malformed text throws JSONException here, as does any missing key read below with get or
    // getJSONObject, so one structural error aborts the whole import.
    val root = JSONObject(raw)
    // get returns a boxed number, so only an integer 1 passes; "1" or 1.5 fails.
    require(root.get("schemaVersion") == 1) { "Onbekende back-upversie" }

    val machineId = root.get("materiaalId") as? String ?: error("Verkeerd materiaalnummer")
    // An embedded machine block must repeat the top-level id. Without one, only "FOX-001" is
    // accepted and maps to the built-in catalog entry.
    val materieel = when {
        root.has("machine") -> {
            val machine = root.getJSONObject("machine")
            require(machine.get("id") == machineId) { "Materiaalnummers komen niet overeen" }
            MaterieelCatalogus.definitie(machine)
        }
        machineId == "FOX-001" -> MaterieelCatalogus.eerste
        else -> throw IllegalArgumentException("Machinegegevens ontbreken")
    }

    val snapshot = root.getJSONObject("gegevens")
    val medewerker = snapshot.tekstVeld("medewerker")
    val bestemming = snapshot.tekstVeld("bestemming")
    val status = snapshot.tekstVeld("status")
    require(status in setOf("Nog niet vastgesteld", "Beschikbaar", "Uitgeleend", "Incompleet")) {
        "Onbekende status"
    }
    val registratie = snapshot.tijdVeld("registratietijd")
    val logboek = snapshot.getJSONArray("geschiedenis")
    // Log entries are only type-checked, and the values read are discarded. The array is returned
    // as JSON text together with its length.
    for (index in 0 until logboek.length()) {
        val regel = logboek.getJSONObject(index)
        regel.tekstVeld("medewerker")
        regel.tekstVeld("bestemming")
        regel.tijdVeld("tijdstip")
        if (regel.has("actie")) regel.tekstVeld("actie")
        if (regel.has("ontbrekend")) regel.tekstVeld("ontbrekend")
        if (regel.has("compleet") && regel.get("compleet") !is Boolean) {
            throw IllegalArgumentException("Ongeldige compleetheidscontrole")
        }
    }
    return FoxBackup(
        materieel,
        medewerker,
        bestemming,
        status,
        registratie,
        logboek.toString(),
        logboek.length()
    )
}

/**
 * A missing key throws JSONException from get. A non-string value, including JSON null, becomes
 * IllegalArgumentException.
 */
private fun JSONObject.tekstVeld(name: String): String =
    get(name) as? String ?: throw IllegalArgumentException("Ongeldig tekstveld")

private fun JSONObject.tijdVeld(name: String): Long {
    val value = get(name)
    // Only integral values pass: 1700000000000 arrives as a Long and is accepted, while 1.7E12 as
    // a Double or a quoted number is rejected. Negatives such as -5 fail next.
    require(value is Int || value is Long) { "Ongeldig tijdstip" }
    return value.toLong().also {
        require(it >= 0L) { "Ongeldig tijdstip" }
    }
}
