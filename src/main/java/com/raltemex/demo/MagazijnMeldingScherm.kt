/*
 * Shows one warehouse notice picked by a PushDoel: either a machine request waiting for approval
 * or a workshop report with a photo. laad fetches the machine list through the materieelBeheer
 * Firebase callable and finds the machine that matches doel.machineId. For workshop reports it
 * then makes a second call to read the photo and text. voerUit sends the chosen action back
 * through the same callable and updates local state when the call succeeds. All state is keyed on
 * doel, and bezig disables the buttons while any call is running.
 */
package com.raltemex.demo

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

@Composable
fun MagazijnMeldingScherm(
    doel: PushDoel,
    sluiten: () -> Unit,
    modifier: Modifier = Modifier
) {
    val functions = remember { KlantFirebase.functies }
    // Every state holder is remembered with doel as key, so opening a different notice throws away
    // the old values instead of showing stale data. bezig starts as true because loading begins
    // right away.
    var bezig by remember(doel) { mutableStateOf(true) }
    var fout by remember(doel) { mutableStateOf<String?>(null) }
    var info by remember(doel) { mutableStateOf("") }
    // Holds the request only while it can still be acted on; when it is non-null, the approve and
    // reject buttons appear.
    var aanvraag by remember(doel) { mutableStateOf<Map<*, *>?>(null) }
    var tekst by remember(doel) { mutableStateOf("") }
    var foto by remember(doel) { mutableStateOf<ImageBitmap?>(null) }
    var gezien by remember(doel) { mutableStateOf(false) }
    var actie by remember(doel) { mutableStateOf<String?>(null) }
    // The error and the request are cleared before the call, so a failed refresh never leaves old
    // approve buttons on screen. Every success and failure path, including the nested photo call,
    // ends by setting bezig to false.
    fun laad() {
        bezig = true
        fout = null
        aanvraag = null
        functions.getHttpsCallable("materieelBeheer").call(mapOf("actie" to "lijst"))
            .addOnSuccessListener { result ->
                val machine = ((result.data as? Map<*, *>)?.get("machines") as? List<*>)
                    ?.filterIsInstance<Map<*, *>>()
                    ?.firstOrNull { it["id"] == doel.machineId }
                info = "${doel.machineId} · ${machine?.get("naam") ?: "Machine niet meer beschikbaar"}"
                if (doel.soort == "aanvraag") {
                    val request =
                        machine?.get("aanvraag") as? Map<*, *>
                    // A request counts only if its id matches doel.meldingId and its status is
                    // still "wacht". A request that was already handled has another status, so
                    // aanvraag stays null and the "already handled, nothing changed" text is
                    // shown.
                    aanvraag = request?.takeIf { it["id"] == doel.meldingId && it["status"] == "wacht" }
                    tekst = if (aanvraag == null)
                        "Deze aanvraag is al behandeld of niet meer beschikbaar. Er is niets gewijzigd."
                    else "Controleer de aanvraag voordat je deze goedkeurt."
                    bezig = false
                } else {
                    val zichtbareMelding =
                        machine?.get("bijzonderheid") as? Map<*, *>
                    // The report counts as seen when the machine's current notice is missing, has
                    // another id, or has gezien set to true. So a newer report swaps the button
                    // for the explanatory text.
                    gezien =
                        zichtbareMelding?.get("id") != doel.meldingId ||
                        zichtbareMelding["gezien"] == true
                    functions.getHttpsCallable("materieelBeheer")
                        .call(mapOf("actie" to "werkplaatsFotoLezen", "meldingId" to doel.meldingId))
                        .addOnSuccessListener { response ->
                            val map = response.data as? Map<*, *>
                            // A missing or non-string foto becomes an empty string. A decode error
                            // gives null, and bytes that are not an image give a null bitmap, so
                            // foto stays null and the seen controls stay hidden.
                            val beeld = runCatching {
                                Base64.decode(map?.get("foto") as? String ?: "", Base64.DEFAULT)
                            }.getOrNull()
                            foto = beeld
                                ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                                ?.asImageBitmap()
                            // The server text replaces the screen text, or empties it if the
                            // server sends none.
                            tekst = map?.get("tekst")?.toString().orEmpty()
                            bezig = false
                        }
                        .addOnFailureListener {
                            fout = "De foto kon niet worden opgehaald. Controleer je verbinding of log opnieuw in."
                            bezig = false
                        }
                }
            }
            .addOnFailureListener {
                fout = "De melding kon niet worden opgehaald. Controleer je verbinding of log opnieuw in."
                bezig = false
            }
    }

    // The key for the notice id depends on soort. For example, approving request R1 on machine M7
    // sends actie aanvraagGoedkeuren, id M7 and aanvraagId R1, while a workshop report sends
    // meldingId instead.
    fun voerUit(naam: String) {
        bezig = true
        fout = null
        val parameters = mutableMapOf<String, Any>(
            "actie" to naam,
            "id" to doel.machineId
        )
        parameters[
            if (doel.soort == "aanvraag") "aanvraagId" else "meldingId"
        ] = doel.meldingId
        functions.getHttpsCallable("materieelBeheer").call(parameters)
            .addOnSuccessListener {
                if (doel.soort == "aanvraag") {
                    // Clearing the request removes its buttons, so the same decision cannot be
                    // sent twice. Any action name other than aanvraagGoedkeuren is reported as a
                    // rejection.
                    aanvraag = null
                    tekst = if (naam == "aanvraagGoedkeuren") {
                        "Aanvraag goedgekeurd. De machine staat nu op naam van de medewerker."
                    } else {
                        "Aanvraag afgewezen."
                    }
                } else {
                    gezien = true
                }
                bezig = false
            }
            .addOnFailureListener {
                // Only the error changes here; the screen state stays as it was. The message asks
                // for a refresh before retrying because no confirmation came back.
                fout = "Geen bevestiging ontvangen. Vernieuw de melding voordat je opnieuw probeert."
                bezig = false
            }
    }
    // Loading runs once for each doel, so a new doel both resets the state and starts laad again.
    LaunchedEffect(doel) { laad() }
    BackHandler { sluiten() }
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        TextButton(onClick = sluiten) { Text("← Terug naar Foutje") }
        Text(
            if (doel.soort == "aanvraag") "Machineaanvraag" else "Werkplaatsmelding",
            style = MaterialTheme.typography.headlineMedium
        )
        Text(info, style = MaterialTheme.typography.titleMedium)
        if (bezig) LinearProgressIndicator(Modifier.fillMaxWidth())
        fout?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Text(tekst)
        // Copied into a local val so the smart cast to non-null holds while its fields are read.
        val huidigeAanvraag = aanvraag
        if (huidigeAanvraag != null) {
            Text("Medewerker: ${huidigeAanvraag["naam"]}")
            Text("Project / locatie: ${huidigeAanvraag["bestemming"]}")
            // The buttons only set actie. The call itself runs after confirmation in the dialog
            // below.
            Button(
                onClick = { actie = "aanvraagGoedkeuren" },
                Modifier.fillMaxWidth(),
                enabled = !bezig
            ) { Text("Machine uitgeven") }
            OutlinedButton(
                onClick = { actie = "aanvraagAfwijzen" },
                Modifier.fillMaxWidth(),
                enabled = !bezig
            ) { Text("Aanvraag afwijzen") }
        }
        foto?.let {
            Image(
                bitmap = it,
                contentDescription = "Werkplaatsfoto",
                Modifier.fillMaxWidth().heightIn(max = 420.dp)
            )
        }
        // The seen control shows only for workshop reports whose photo decoded. Without a photo,
        // neither the button nor the note appears.
        if (doel.soort == "werkplaats" && foto != null) {
            if (gezien) {
                Text("Deze melding is bekeken of er is inmiddels een nieuwere melding.")
            } else {
                Button(
                    onClick = { voerUit("bijzonderheidGezien") },
                    enabled = !bezig
                ) {
                    Text("Gezien")
                }
            }
        }
        // Refresh runs laad again and is disabled while a call is running.
        OutlinedButton(onClick = { laad() }, enabled = !bezig) { Text("Vernieuwen") }
    }
    // The dialog shows while actie is non-null. Confirming copies actie into a local and clears it
    // before calling voerUit, so the dialog closes as the call starts. Any choice other than
    // aanvraagGoedkeuren is worded as a rejection.
    actie?.let { keuze ->
        AlertDialog(
            onDismissRequest = { actie = null },
            confirmButton = {
                TextButton(onClick = { val gekozen = actie!!; actie = null; voerUit(gekozen) }) { Text("Bevestigen") }
            },
            dismissButton = { TextButton(onClick = { actie = null }) { Text("Terug") } },
            title = {
                Text(
                    if (keuze == "aanvraagGoedkeuren") "Machine uitgeven?" else "Aanvraag afwijzen?"
                )
            },
            text = {
                Text(
                    if (keuze == "aanvraagGoedkeuren")
                        "${doel.machineId} komt op naam van ${aanvraag?.get("naam")} voor ${aanvraag?.get("bestemming")}."
                    else
                        "De machine wordt niet uitgegeven voor deze aanvraag."
                )
            }
        )
    }
}
