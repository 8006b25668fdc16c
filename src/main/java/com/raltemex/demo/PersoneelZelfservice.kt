/*
 * Shows a staff self-service screen. Depending on certificaten, it either lists the user's
 * trainings read-only or lets them enter, correct, delete and submit working-hour rows for one
 * week at a time. All server traffic goes through request, which calls one callable function with
 * an actie field, holds bezig true during the call and puts any failure text in fout. laden
 * fetches the list for the current mode and sets loaded, and every successful write calls laden
 * again, so the screen always shows the server's copy rather than a local edit. Rows are never
 * sent one by one: opslaan sends the week's whole row list with the version last read, and the
 * delete and edit dialogs both build that list.
 */
package com.raltemex.demo

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Formats a calendar as yyyy-MM-dd with a fixed locale, so week keys compare and sort as plain
 * strings.
 */
internal fun jour(c: Calendar): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(c.time)

/**
 * Parses a yyyy-MM-dd string back into a Calendar at local midnight, the inverse of jour.
 */
private fun cal(s: String): Calendar =
    Calendar.getInstance().apply { time = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(s)!! }

/** Maandag van de huidige week. */
private fun maandag(): String =
    Calendar.getInstance().apply {
        // Steps back to Monday: DAY_OF_WEEK is 2 for Monday and 1 for Sunday, so Monday moves 0
        // days, Wednesday (4) moves 2, and Sunday moves (1-2+7)%7 = 6.
        val dagVanWeek = get(Calendar.DAY_OF_WEEK); add(Calendar.DAY_OF_MONTH, -(((dagVanWeek - 2 + 7) % 7)))
    }.let(::jour)

/**
 * Converts minutes to hours with two decimals and a Dutch comma, so 450 becomes "7,50"; null
 * counts as zero.
 */
private fun uren(n: Number?): String =
    String.format(Locale.forLanguageTag("nl-NL"), "%.2f", (n?.toDouble() ?: 0.0) / 60.0)

@Composable
fun PersoneelZelfservice(
    toegang: AccountToegang,
    certificaten: Boolean,
    terug: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Start of the shown week as yyyy-MM-dd; it always starts on the current Monday and moves only
    // in steps of seven days.
    var week by remember { mutableStateOf(maandag()) }
    // All weeks returned by urenLijst; keyed on uid so a different account starts from an empty
    // list.
    var weken by remember(toegang.uid) { mutableStateOf(emptyList<Map<String, Any?>>()) }
    var opleidingen by remember(toegang.uid) { mutableStateOf(emptyList<Map<String, Any?>>()) }
    // True while a call is in flight; nearly every button checks it, so only one request runs at a
    // time.
    var bezig by remember { mutableStateOf(false) }
    // Stays false until the first successful load, which keeps editing disabled before the real
    // week status is known.
    var loaded by remember { mutableStateOf(false) }
    var fout by remember { mutableStateOf("") }
    // Row open in the edit dialog; null closes it, and an empty map opens it with default values.
    var bewerkRegel by remember { mutableStateOf<Map<String, Any?>?>(null) }
    // -1 betekent een nieuwe regel; anders wijzigen we exact deze positie.
    var bewerkIndex by remember { mutableStateOf(-1) }
    var toonIndienDialog by remember { mutableStateOf(false) }
    // -1 sluit het bevestigingsvenster; anders wordt gevraagd deze regel te verwijderen.
    var verwijderIndex by remember { mutableStateOf(-1) }
    // Every actie in this screen goes to this one callable function.
    val functie = remember { KlantFirebase.functies.getHttpsCallable("materieelBeheer") }

    fun request(data: Map<String, Any?>, onResult: (Map<String, Any?>) -> Unit) {
        // Clears the previous error before each call, so fout always belongs to the latest
        // request.
        bezig = true; fout = ""
        functie.call(data).addOnSuccessListener {
            bezig = false
            // A reply that is not a map is passed on as an empty map, so callers fall back to
            // empty lists.
            onResult((it.data as? Map<String, Any?>).orEmpty())
        }.addOnFailureListener {
            bezig = false
            // On failure onResult is not called, so the dialogs stay open with the error shown and
            // loaded keeps its value.
            fout = it.message ?: "Geen bevestiging ontvangen. Vernieuw voordat je opnieuw probeert."
        }
    }
    // Haalt certificaten of urenweken op, afhankelijk van het scherm.
    fun laden() = request(mapOf("actie" to if (certificaten) "mijnCertificaten" else "urenLijst")) {
        if (certificaten) opleidingen = (it["opleidingen"] as? List<Map<String, Any?>>).orEmpty()
        else weken = (it["weken"] as? List<Map<String, Any?>>).orEmpty()
        // Set only on success, so a failed first load leaves the week read-only.
        loaded = true
    }
    // Writes always replace the whole row list of the shown week, so deleting and editing both
    // come down to building a new list.
    fun opslaan(regels: List<Map<String, Any?>>) {
        // Stuurt de volledige regellijst van de week samen met de bekende versie.
        val versie = (weken.firstOrNull { it["week"] == week }?.get("versie") as? Number)?.toLong() ?: 0L
        // The version read from the last load goes with every save; a week missing from weken is
        // sent as version 0.
        request(mapOf("actie" to "urenOpslaan", "week" to week, "versie" to versie, "regels" to regels)) {
            // On success both the edit and delete dialogs close, and the week is reloaded to pick
            // up the server's totals, status and new version.
            bewerkRegel = null; verwijderIndex = -1; laden()
        }
    }
    // Reloads when the account or the mode changes; moving between weeks triggers no call and only
    // looks the week up in weken.
    LaunchedEffect(toegang.uid, certificaten) { laden() }
    // A week with no server entry acts as an empty concept with version 0, so the user can start
    // it.
    val huidige = weken.firstOrNull { it["week"] == week }
    val regels = ((huidige?.get("regels") as? List<Map<String, Any?>>) ?: emptyList())
    val versie = (huidige?.get("versie") as? Number)?.toLong() ?: 0L
    val status = huidige?.get("status") as? String ?: "concept"
    // Only concept and returned weeks can change; submitted and approved weeks show their rows
    // without edit controls.
    val bewerkbaar = loaded && status in listOf("concept", "teruggestuurd")
    LazyColumn(modifier = modifier.fillMaxSize().imePadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            TextButton(terug) { Text("← Terug") }
            Text(if (certificaten) "Mijn certificaten" else "Mijn uren",
                style = MaterialTheme.typography.headlineSmall)
            Button(onClick = { laden() }, enabled = !bezig) {
                Text(if (bezig) "Bezig…" else "Vernieuwen")
            }
            if (fout.isNotEmpty()) Text(fout, color = MaterialTheme.colorScheme.error)
        }
        if (certificaten) {
            item { Text("Ingevoerde opleidingen en certificaten zijn voor personeel alleen-lezen.") }
            if (loaded && opleidingen.isEmpty()) item { Text("Er is nog geen opleidingshistoriek beschikbaar.") }
            // Item keys come from each training's id, and Compose needs these keys to be unique
            // within the list.
            items(opleidingen.size, key = { opleidingen[it]["id"].toString() }) { i ->
                val o = opleidingen[i]
                Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(10.dp)) {
                    Text(o["naam"].toString(), style = MaterialTheme.typography.titleMedium)
                    // A training counts as "Ingeschreven" only when it has a series or reference
                    // but no expiry date; every other case shows "Behaald".
                    Text("Status: ${if (o["serie"]?.toString().orEmpty().isNotBlank() && o["vervaldatum"]?.toString().orEmpty().isBlank()) "Ingeschreven" else "Behaald"}")
                    Text("Behaald: ${o["datum"] ?: ""}")
                    if ((o["vervaldatum"] ?: "").toString().isNotBlank()) Text("Geldig tot: ${o["vervaldatum"]}")
                    if ((o["locatie"] ?: "").toString().isNotBlank()) Text("Locatie: ${o["locatie"]}")
                    if ((o["serie"] ?: "").toString().isNotBlank()) Text("Serie/referentie: ${o["serie"]}")
                    if ((o["document"] ?: "").toString().isNotBlank()) Text("Document: ${o["document"]}")
                }}
            }
        } else {
            item {
                // Terug naar eerdere weken kan altijd; verder dan de huidige week niet.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = { week = jour(cal(week).apply { add(Calendar.DAY_OF_MONTH, -7) }) },
                        enabled = !bezig
                    ) { Text("Vorige week") }
                    // Comparing yyyy-MM-dd strings matches comparing dates, so this stops at the
                    // current Monday.
                    OutlinedButton(
                        onClick = { week = jour(cal(week).apply { add(Calendar.DAY_OF_MONTH, 7) }) },
                        enabled = !bezig && week < maandag()
                    ) { Text("Volgende week") }
                }
                Text("Week vanaf $week", style = MaterialTheme.typography.titleMedium)
                val statusTekst = when (status) {
                    "ingediend" -> "Wacht op managementcontrole"
                    "goedgekeurd" -> "Goedgekeurd · vergrendeld"
                    "teruggestuurd" -> "Teruggestuurd voor correctie"
                    else -> "Concept"
                }
                Text("Status: $statusTekst")
                // Shows the total the server stored, not a sum of the rows on screen.
                Text("Totaal opgeslagen: ${uren(huidige?.get("totaalMinuten") as? Number)} uur")
                val reactie = (huidige?.get("reactie") as? String).orEmpty()
                if (reactie.isNotBlank()) {
                    Text("Management: $reactie")
                }
                Text("Sla elke regel op en dien daarna de week in. Management moet altijd goedkeuren. Splits nachtdiensten over twee dagen.")
                Button(onClick = {
                         // -1: opslaan voegt een nieuwe regel toe.
                         bewerkIndex = -1; bewerkRegel = emptyMap()
                     }, enabled = bewerkbaar && !bezig) {
                    Text("Regel toevoegen")
                }
                // Submitting needs at least one saved row as well as an editable week.
                OutlinedButton(onClick = { toonIndienDialog = true }, enabled = bewerkbaar && !bezig && regels.isNotEmpty()) {
                    Text("Week indienen")
                }
            }
            // The date headings below assume the rows arrive ordered by date; equal dates that are
            // not next to each other would each get a heading.
            itemsIndexed(regels) { i, r ->
                val datum = r["datum"].toString()
                // Kop boven de eerste regel van elke nieuwe datum.
                val vorigeDatum = if (i == 0) null else regels[i - 1]["datum"].toString()
                // drop(5) removes the year and its dash, so a yyyy-MM-dd value shows as MM/dd.
                if (datum != vorigeDatum) Text(
                    "Werkdag ${datum.drop(5).replace("-", "/")}",
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(top = if (i == 0) 0.dp else 8.dp)
                )
                // Tapping a row remembers its position, so saving replaces exactly that row
                // instead of appending.
                Card(Modifier.fillMaxWidth().then(if (!bewerkbaar) Modifier else Modifier.clickable { bewerkIndex = i; bewerkRegel = r })) { Column(Modifier.padding(10.dp)) {
                    Text("${r["datum"]}  ${r["van"]}-${r["tot"]}  (pauze ${r["pauze"]} min)")
                    Text("${if (r["type"] == "bedrijf") "Uitgeleend: ${r["bestemming"]}" else "Project: ${r["bestemming"]}"}")
                    if ((r["toelichting"] ?: "").toString().isNotBlank()) Text("Toelichting: ${r["toelichting"]}")
                    if (bewerkbaar) Text("Tik om te corrigeren - server controleert tijden, overlap en versie")
                    if (bewerkbaar) TextButton(onClick = { verwijderIndex = i }, enabled = !bezig) { Text("Regel verwijderen") }
                }}
            }
        }
    }
    // Submitting sends only the week and its version, not the rows, so it covers what was last
    // saved; on success the dialog closes and the reload shows the new status.
    if (toonIndienDialog) AlertDialog(
        onDismissRequest = { if (!bezig) toonIndienDialog = false },
        confirmButton = {
            Button(onClick = {
                       request(mapOf("actie" to "urenIndienen", "week" to week, "versie" to versie)) {
                           toonIndienDialog = false; laden()
                       }
                   }, enabled = !bezig) { Text("Ingediend voor controle") }
        },
        dismissButton = { TextButton(onClick = { toonIndienDialog = false }, enabled = !bezig) { Text("Annuleren") } },
        title = { Text("Week indienen voor controle?") },
        text = { Text("Je dient ${uren(huidige?.get("totaalMinuten") as? Number)} uur in voor managementcontrole. Daarna kun je de week niet zelf wijzigen. $fout") }
    )
    // opslaan resets verwijderIndex on success, which closes this dialog; on failure it stays open
    // and shows fout in its text.
    if (verwijderIndex >= 0) {
        AlertDialog(
            onDismissRequest = { if (!bezig) verwijderIndex = -1 },
            confirmButton = {
                Button(onClick = {
                           // Stuurt alle regels behalve de gekozen regel opnieuw op.
                           val overige = List(regels.size) { i -> i }
                               .filter { it != verwijderIndex }.map { regels[it] }
                           opslaan(overige)
                       }, enabled = !bezig) { Text("Regel verwijderen") }
            },
            dismissButton = { TextButton(onClick = { verwijderIndex = -1 }, enabled = !bezig) { Text("Annuleren") } },
            title = { Text("Deze dagregel verwijderen?") },
            text = { val r = regels[verwijderIndex]; Text("${r["datum"]}: ${r["bestemming"]} $fout") }
        )
    }
    // The fields below are seeded from the row each time the dialog opens, because this block
    // leaves composition whenever bewerkRegel is null.
    bewerkRegel?.let { r ->
        val ctx = LocalContext.current
        val keyboard = LocalSoftwareKeyboardController.current
        // A new row defaults to the week's Monday, 08:00 to 17:00, a 30-minute break and the
        // project type.
        var datum by remember { mutableStateOf(r["datum"] as? String ?: week) }
        var van by remember { mutableStateOf(r["van"] as? String ?: "08:00") }
        var tot by remember { mutableStateOf(r["tot"] as? String ?: "17:00") }
        var pauze by remember { mutableStateOf(((r["pauze"] as? Number)?.toInt() ?: 30).toString()) }
        var type by remember { mutableStateOf(r["type"] as? String ?: "project") }
        var bestemming by remember { mutableStateOf(r["bestemming"] as? String ?: "") }
        var toelichting by remember { mutableStateOf(r["toelichting"] as? String ?: "") }
        // Closing by tapping outside is ignored while a save runs, so a pending reply cannot land
        // on a closed editor.
        AlertDialog(onDismissRequest = { if (!bezig) bewerkRegel = null }, confirmButton = { Button(onClick = {
            keyboard?.hide()
            val regel = mapOf("datum" to datum, "van" to van, "tot" to tot,
                          "pauze" to pauze.toInt(), "type" to type,
                          "bestemming" to bestemming, "toelichting" to toelichting)
            opslaan(
                if (bewerkIndex < 0) regels + listOf(regel)
                else regels.mapIndexed { i, m -> if (i == bewerkIndex) regel else m }) },
            enabled = !bezig && bestemming.isNotBlank() && pauze.toIntOrNull() != null) { Text(if (bezig) "Opslaan…" else "Opslaan") } }, modifier = Modifier.imePadding(), dismissButton = { TextButton(onClick = {
            if (!bezig) bewerkRegel = null }, enabled = !bezig) { Text("Annuleren") } },
            title = { Text("Uurregel") }, text = {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) { item { OutlinedButton(onClick = {
                    keyboard?.hide()
                    val huidigeDatum = cal(datum)
                    DatePickerDialog(ctx, { _, y, m, d ->
                        datum = "%04d-%02d-%02d".format(Locale.ROOT, y, m + 1, d)
                    }, huidigeDatum.get(Calendar.YEAR), huidigeDatum.get(Calendar.MONTH), huidigeDatum.get(Calendar.DAY_OF_MONTH)).apply {
                        // Alleen dagen binnen de gekozen week en niet na vandaag.
                        datePicker.minDate = cal(week).timeInMillis
                        // The latest allowed date is the week's Sunday, or now if that comes
                        // first; in the current week the picker therefore ends today.
                        datePicker.maxDate = minOf(
                            cal(week).apply { add(Calendar.DAY_OF_MONTH, 6) }.timeInMillis,
                            System.currentTimeMillis()
                        )
                    }.show() },
                    enabled = !bezig) { Text("Datum: $datum") } }
                item { Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The picker starts from the stored "HH:mm": take(2) gives the hours and
                    // takeLast(2) the minutes, and it opens in 24-hour mode.
                    OutlinedButton(
                        onClick = {
                            keyboard?.hide()
                            TimePickerDialog(
                                ctx,
                                { _, h, m -> van = "%02d:%02d".format(Locale.ROOT, h, m) },
                                van.take(2).toInt(),
                                van.takeLast(2).toInt(),
                                true
                            ).show()
                        },
                        enabled = !bezig
                    ) { Text("Van $van") }
                    // The end time is picked on its own; whether it comes after the start is left
                    // to the server, as the row hint says.
                    OutlinedButton(
                        onClick = {
                            keyboard?.hide()
                            TimePickerDialog(
                                ctx,
                                { _, h, m -> tot = "%02d:%02d".format(Locale.ROOT, h, m) },
                                tot.take(2).toInt(),
                                tot.takeLast(2).toInt(),
                                true
                            ).show()
                        },
                        enabled = !bezig
                    ) { Text("Tot $tot") }
                } }
                // At most three digits are kept, so a break is 0 to 999 minutes and pauze.toInt()
                // in the save handler cannot fail once the field is non-empty.
                item { OutlinedTextField(
                    pauze,
                    { pauze = it.filter(Char::isDigit).take(3) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !bezig,
                    label = { Text("Pauze in min") },
                    // Numeriek toetsenbord; alleen cijfers worden bewaard.
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                ) }
                // "bedrijf" marks a loan to another company; the row card and the destination
                // label both switch on this value.
                item { Row {
                                RadioButton(
                                    selected = type == "project", onClick = { type = "project" },
                                    enabled = !bezig)
                                Text("Project"); RadioButton(
                                    selected = type == "bedrijf", onClick = { type = "bedrijf" },
                                    enabled = !bezig)
                                Text("Uitgeleend")
                } }
                // The destination is capped at 160 characters, and saving stays disabled while it
                // is blank.
                item { OutlinedTextField(bestemming, { bestemming = it.take(160) },
                    modifier = Modifier.fillMaxWidth(), enabled = !bezig,
                    label = { Text(if (type == "bedrijf") "Naam uitleenbedrijf" else "Projectnaam / nummer") },
                    singleLine = true) }
                // The explanation is capped at 500 characters and may stay empty.
                item { OutlinedTextField(toelichting, { toelichting = it.take(500) },
                    modifier = Modifier.fillMaxWidth(), enabled = !bezig,
                    label = { Text("Toelichting / werkorder") }) }
                item {
                    TextButton({ keyboard?.hide() }) { Text("Klaar met invoer") }
                    // Errors are repeated inside the dialog because it covers the error line at
                    // the top of the screen.
                    if (fout.isNotBlank()) Text(fout, color =
                        MaterialTheme.colorScheme.error)
                }
            } }
        )
    }
}
