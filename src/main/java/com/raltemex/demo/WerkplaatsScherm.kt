/*
 * Shows a workshop screen that loads the machine list through the "materieelBeheer" callable, lets
 * the user pick a machine by tapping or scanning its code, and registers its arrival in or
 * departure from the workshop. All state lives in this composable. Every server call sets bezig,
 * which disables the buttons until the call ends. A scan or a successful write first reloads the
 * list through laad, and the follow-up work runs in laad's callback so it sees the fresh data. The
 * selected machine, the parts checklist and the note feed both the inline panel and the
 * confirmation dialog that sends werkplaatsStart or werkplaatsKlaar.
 */
package com.raltemex.demo

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.firebase.functions.FirebaseFunctionsException
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * startMetScan opens the scanner on first composition when true. terug is called by the back
 * button.
 */
@Composable
fun WerkplaatsScherm(
    toegang: AccountToegang,
    terug: () -> Unit,
    startMetScan: Boolean,
    modifier: Modifier = Modifier
) {
    val functions = remember { KlantFirebase.functies }
    // Keyed on the account uid, so switching accounts discards the loaded list. Each entry is a
    // map read by keys such as id, naam, status, werkplaats and onderdelen.
    var machines by remember(toegang.uid) { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    // Holds the id of the selected machine, or null. It is saveable, so the selection survives
    // recreation of the screen.
    var gekozen by rememberSaveable { mutableStateOf<String?>(null) }
    var zoeken by remember { mutableStateOf("") }
    var bezig by remember { mutableStateOf(false) }
    var alleenWerkplaats by rememberSaveable { mutableStateOf(false) }
    var bericht by remember { mutableStateOf<String?>(null) }
    // Both values are keyed on gekozen, so choosing another machine starts with an empty note and
    // no parts checked.
    var notitie by remember(gekozen) { mutableStateOf("") }
    var aanwezig by remember(gekozen) { mutableStateOf<List<String>>(emptyList()) }
    var bevestigDialog by remember { mutableStateOf(false) }

    // A non-Functions exception has a null code and gets the connection text. FAILED_PRECONDITION
    // and INVALID_ARGUMENT show the server's message, and a null message also falls through to the
    // connection text.
    fun fout(error: Exception): String = when ((error as? FirebaseFunctionsException)?.code) {
        null -> null
        FirebaseFunctionsException.Code.PERMISSION_DENIED -> "Geen werkplaatsrechten. Log opnieuw in."
        FirebaseFunctionsException.Code.FAILED_PRECONDITION,
        FirebaseFunctionsException.Code.INVALID_ARGUMENT -> (error as FirebaseFunctionsException).message
        else -> "Geen bevestiging ontvangen. Vernieuw het overzicht voordat je opnieuw probeert."
    } ?: "Geen verbinding. Probeer opnieuw."

    // onKlaar runs only after machines is replaced, so callbacks can look up fresh entries. On
    // failure onKlaar is not called and only bericht and bezig change.
    fun laad(onKlaar: (() -> Unit)? = null) {
        bezig = true
        functions.getHttpsCallable("materieelBeheer").call(mapOf("actie" to "lijst"))
            .addOnSuccessListener {
                // Expects data to be a map whose machines entry is a list of maps.
                val nieuw = @Suppress("UNCHECKED_CAST") ((it.data as Map<String, Any?>)["machines"] as List<Map<String, Any?>>)
                // Checked parts are reset when the selected machine has a new registration
                if (machines.firstOrNull { m -> m["id"] == gekozen }?.get("registratietijd") !=
                    nieuw.firstOrNull { m -> m["id"] == gekozen }?.get("registratietijd")
                ) aanwezig = emptyList()
                // Assigned only after the registratietijd comparison, which needs the old list.
                machines = nieuw
                bezig = false
                onKlaar?.invoke()
            }
            .addOnFailureListener { bericht = fout(it); bezig = false }
    }

    // The scanned text is used directly as a machine id. The list is reloaded first so that a
    // machine registered elsewhere is found.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { scan ->
        scan.contents?.let { code ->
            laad {
                if (machines.any { it["id"] == code }) {
                    gekozen = code
                    zoeken = ""
                    // Example: a scanned machine with status "Werkplaats" turns the filter on and
                    // is simply shown. Any other status clears the checklist and note and opens
                    // the dialog straight away to register arrival.
                    val inWerkplaats = machines.first { it["id"] == code }["status"] == "Werkplaats"
                    alleenWerkplaats = inWerkplaats
                    if (!inWerkplaats) { aanwezig = emptyList(); notitie = ""; bevestigDialog = true }
                } else bericht = "Deze machine is niet gevonden."
            }
        }
    }

    // Reloads whenever the account uid changes, including the first composition.
    LaunchedEffect(toegang.uid) { laad() }
    // Runs again when startMetScan changes and launches the scanner only while it is true.
    LaunchedEffect(startMetScan) {
        if (startMetScan) scanLauncher.launch(
            ScanOptions().setOrientationLocked(false).setPrompt("Scan een FOX-code").setBeepEnabled(false)
        )
    }

    // Null when nothing is selected or the selected id is absent from the latest list, which also
    // keeps the dialog hidden.
    val geselecteerd = machines.firstOrNull { it["id"] == gekozen }
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        TextButton(onClick = terug) { Text("← Magazijnoverzicht") }
        AccountBalk(toegang)
        Text("Werkplaats", style = MaterialTheme.typography.headlineMedium)
        // Counts the whole list, not the filtered view.
        Text("${machines.count { it["status"] == "Werkplaats" }} machines in de werkplaats")
        Button(
            onClick = { scanLauncher.launch(ScanOptions().setOrientationLocked(false).setPrompt("Scan een FOX-code").setBeepEnabled(false)) },
            enabled = !bezig
        ) { Text("Scannen") }
        Button(onClick = { laad() }, enabled = !bezig) { Text("Vernieuwen") }
        Text("Ververs zelf om wijzigingen van anderen te zien.")
        Row {
            Checkbox(alleenWerkplaats, { alleenWerkplaats = it })
            Text("Alleen machines in de werkplaats")
        }
        OutlinedTextField(
            zoeken, { zoeken = it }, Modifier.fillMaxWidth(),
            label = { Text("Zoeken") }
        )
        if (bezig) LinearProgressIndicator(Modifier.fillMaxWidth())
        bericht?.let { Text(it) }
        // Example: zoeken "fox" keeps a machine whose id or naam contains "FOX" in any case. The
        // selected machine sorts first, and the rest sort by id as text.
        machines.filter {
            (!alleenWerkplaats || it["status"] == "Werkplaats") &&
                listOf("id", "naam").any { key -> it[key].toString().contains(zoeken, true) }
        }.sortedWith(compareBy({ if (it["id"] == gekozen) 0 else 1 }, { it["id"].toString() })).forEach { m ->
            Button(
                { gekozen = if (gekozen == m["id"]) null else m["id"].toString() },
                enabled = !bezig
            ) { Text("${m["id"]} | ${m["naam"]}") }
            if (gekozen == m["id"]) {
                val inWerkplaats = m["status"] == "Werkplaats"
                val werkplaats = @Suppress("UNCHECKED_CAST") (m["werkplaats"] as? Map<String, Any?>)
                Text("Status: ${m["status"]}\nLocatie: ${m["bestemming"]}")
                if (inWerkplaats) {
                    Text("Ontvangen door: ${werkplaats?.get("monteurNaam")}\n${werkplaats?.get("notitie") ?: ""}")
                    // Compared with true, so a missing or non-boolean value hides the line.
                    if (werkplaats?.get("ontvangstGecontroleerd") == true) {
                        // A missing or empty list gives a blank string, which shows the
                        // complete-received text.
                        val missend = (werkplaats["ontbreektBijBinnenkomst"] as? List<*>)?.joinToString() ?: ""
                        Text("Ontbreekt bij binnenkomst: ${missend.ifBlank { "Niets · compleet ontvangen" }}")
                    }
                    // Keyed by id so the photo button's internal state stays tied to one machine
                    // as list order changes.
                    key(m["id"]) {
                        WerkplaatsFotoKnop(
                            m["id"].toString(), m["naam"].toString(),
                            (werkplaats?.get("sinds") as? Number)?.toLong() ?: 0L
                        ) {
                            laad { bericht = "Bijzonderheid met foto gemeld in de webapp." }
                        }
                    }
                    Text("Controleer de onderdelen bij terugmelden")
                    @Suppress("UNCHECKED_CAST")
                    (m["onderdelen"] as? List<String> ?: emptyList<String>()).forEach { onderdeel ->
                        Row {
                            // Adding happens only when unchecked and removing only when checked,
                            // so a part appears at most once in aanwezig.
                            Checkbox(onderdeel in aanwezig, { ok ->
                                aanwezig = if (ok) aanwezig + onderdeel else aanwezig - onderdeel
                            }, enabled = !bezig)
                            Text(onderdeel)
                        }
                    }
                    Text("Ontbrekende onderdelen blijven geregistreerd als Incompleet. Keurings- en onderhoudsdatums worden door het magazijn bijgehouden.")
                } else Text("Bevestig alleen als de machine in de werkplaats is aangekomen. Een uitgifte wordt beëindigd en een openstaande aanvraag wordt afgewezen.")
                // Any edit that would exceed 2000 characters is rejected whole, so a paste that
                // reaches 2001 leaves the previous text.
                OutlinedTextField(
                    notitie, { if (it.length <= 2000) notitie = it }, Modifier.fillMaxWidth(),
                    enabled = !bezig, label = { Text("Bijzonderheden (optioneel)") }
                )
                Button({ bevestigDialog = true }, enabled = !bezig) {
                    Text(if (inWerkplaats) "Afronden en terug naar magazijn" else "In werkplaats melden")
                }
            }
        }
    }
    // The dialog needs both a resolved machine and the flag. If a reload drops the selected
    // machine, the dialog disappears.
    if (geselecteerd != null && bevestigDialog) {
        val inWerkplaats = geselecteerd["status"] == "Werkplaats"
        AlertDialog(
            onDismissRequest = { if (!bezig) bevestigDialog = false },
            title = { Text(if (inWerkplaats) "Werkplaats afronden?" else "In werkplaats melden?") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("${geselecteerd["id"]} · ${geselecteerd["naam"]}")
                    Text(
                        if (inWerkplaats) "Controleer de onderdelen voordat de machine teruggaat naar het magazijn."
                        else "Vink aan welke onderdelen bij binnenkomst aanwezig zijn. De machine wordt geblokkeerd voor uitgifte."
                    )
                    @Suppress("UNCHECKED_CAST")
                    val verwachtOnderdelen = geselecteerd["onderdelen"] as? List<String> ?: emptyList<String>()
                    verwachtOnderdelen.forEach { onderdeel ->
                        Row {
                            Checkbox(onderdeel in aanwezig, { ok ->
                                aanwezig = if (ok) aanwezig + onderdeel else aanwezig - onderdeel
                            }, enabled = !bezig)
                            Text(onderdeel)
                        }
                    }
                    // Shown when at least one expected part is unchecked. With no expected parts
                    // the set counts as complete.
                    Text(if (verwachtOnderdelen.any { it !in aanwezig }) "Niet aangevinkte onderdelen worden als ontbrekend geregistreerd." else "Set is compleet.")
                    OutlinedTextField(
                        notitie, { if (it.length <= 2000) notitie = it }, enabled = !bezig,
                        label = { Text("Bijzonderheden (optioneel)") }
                    )
                }
            },
            confirmButton = {
                Button(
                    {
                        // Set before the call so the confirm, dismiss and checklist controls are
                        // disabled at once.
                        bezig = true
                        bericht = null
                        // Null for a machine that is not yet in the workshop, which makes versie
                        // null in the request.
                        val geselecteerdWerkplaats = @Suppress("UNCHECKED_CAST") (geselecteerd["werkplaats"] as? Map<String, Any?>)
                        functions.getHttpsCallable("materieelBeheer").call(
                            mapOf(
                                "actie" to if (inWerkplaats) "werkplaatsKlaar" else "werkplaatsStart",
                                "id" to geselecteerd["id"],
                                "versie" to geselecteerdWerkplaats?.get("sinds"),
                                "notitie" to notitie,
                                "aanwezig" to aanwezig,
                                "ontvangstGecontroleerd" to true
                            )
                        ).addOnSuccessListener {
                            // bezig stays true here and is cleared by laad. After the reload the
                            // filter switches to workshop machines only.
                            bevestigDialog = false; notitie = ""; aanwezig = emptyList()
                            laad { alleenWerkplaats = true; bericht = "Werkplaatsregistratie opgeslagen." }
                        }.addOnFailureListener { bericht = fout(it); bezig = false; bevestigDialog = false }
                    },
                    enabled = !bezig
                ) { Text("Bevestigen") }
            },
            dismissButton = { TextButton({ bevestigDialog = false }, enabled = !bezig) { Text("Terug") } }
        )
    }
}
