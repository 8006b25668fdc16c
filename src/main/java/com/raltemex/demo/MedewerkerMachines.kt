/*
 * Shows the machines lent to the signed-in employee and lets them claim a scanned machine or
 * report a return, all through the callable function materieelBeheer. laad fetches the list, keeps
 * only this uid's lent-out machines in machines, and puts the whole response list in overzicht. A
 * scan reloads first and then opens the request dialog or the return dialog, depending on where
 * the scanned id appears. verstuur sends one action, runs klaar to close its dialog on success,
 * and reloads. All three share the same states: bezig disables every button, and isGeldig stops
 * late callbacks from writing state.
 */
package com.raltemex.demo

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

@Composable
fun MedewerkerMachines(toegang: AccountToegang, modifier: Modifier = Modifier) {
    val functions = remember { KlantFirebase.functies }
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focusAnchor = remember { FocusRequester() }
    // Goes false when the composable leaves composition or the uid changes. Server callbacks check
    // it through isGeldig, so a response that arrives after that writes nothing.
    val alive = remember(toegang.uid) { mutableStateOf(true) }

    DisposableEffect(toegang.uid) {
        onDispose { alive.value = false }
    }

    // All per-account state is keyed on toegang.uid, so switching accounts starts from empty
    // lists, no dialog and no message.
    val machines = remember(toegang.uid) { mutableStateOf(emptyList<Map<String, Any?>>()) }
    val overzicht = remember(toegang.uid) { mutableStateOf(emptyList<Map<String, Any?>>()) }
    val bezig = remember(toegang.uid) { mutableStateOf(false) }
    val fout = remember(toegang.uid) { mutableStateOf<String?>(null) }
    val melding = remember(toegang.uid) { mutableStateOf<String?>(null) }
    val aanvraagMachine = remember(toegang.uid) { mutableStateOf<Map<String, Any?>?>(null) }
    // Keyed on the id of the machine being requested, so choosing another machine clears the
    // destination typed for the previous one.
    val bestemming = remember(aanvraagMachine.value?.get("id")) { mutableStateOf("") }
    val geselecteerd = remember(toegang.uid) { mutableStateOf<Map<String, Any?>?>(null) }
    // Keyed on the selected machine's id, so each return starts with no parts ticked.
    val retourOnderdelen = remember(geselecteerd.value?.get("id")) {
        mutableStateOf(emptyList<String>())
    }

    // A null result.contents, which the scanner returns when the user cancels, ends the callback
    // without changing any message.
    val scan = rememberLauncherForActivityResult(ScanContract()) { result ->
        val id = result.contents ?: return@rememberLauncherForActivityResult
        // Accepts only FOX- followed by 3 to 9 digits. For example, FOX-0123 passes, while FOX-12
        // and FOX-0123X are rejected without calling the server.
        if (!id.matches(Regex("""^FOX-[0-9]{3,9}$"""))) {
            fout.value = "Dit is geen machinecode. Scan het QR-label op de machine."
        } else {
            // Reloads before matching, so the decision below uses fresh server state instead of
            // the list as it was when the screen opened. onKlaar runs only after a successful
            // load.
            laad(
                functions = functions,
                toegang = toegang,
                alive = alive,
                bezig = bezig,
                fout = fout,
                machines = machines,
                overzicht = overzicht,
                onKlaar = {
                    val mineMachine = machines.value.firstOrNull { it["id"] == id }
                    val bekendeMachine = overzicht.value.firstOrNull { it["id"] == id }
                    when {
                        // The scanned machine is already lent to this user, so the scan opens the
                        // return dialog directly.
                        mineMachine != null -> {
                            fout.value = null
                            geselecteerd.value = mineMachine
                        }
                        // The id is not in overzicht at all, so it is unknown in this environment.
                        bekendeMachine == null ->
                            fout.value = "Deze machine is niet gevonden in deze bedrijfsomgeving."
                        // Only a machine with status Beschikbaar and no open request can be
                        // requested. Any other status, or aanvraagOpen being true, falls through
                        // to the unavailable message.
                        bekendeMachine["status"] == "Beschikbaar" &&
                            bekendeMachine["aanvraagOpen"] != true -> {
                            fout.value = null
                            aanvraagMachine.value = bekendeMachine
                        }
                        else -> fout.value = "Deze machine is nu niet beschikbaar. Neem contact op met het magazijn."
                    }
                },
            )
        }
    }

    // Loads once per uid when this screen enters composition.
    LaunchedEffect(toegang.uid) {
        laad(functions, toegang, alive, bezig, fout, machines, overzicht)
    }

    // Focusable with its own requester, so the buttons can pull focus away from any text field
    // before hiding the keyboard.
    Column(
        modifier = modifier
            .fillMaxSize()
            .focusRequester(focusAnchor)
            .focusable(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Mijn machines",
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.weight(1f),
            )
            // Weight 1 on the title pushes this button to the right edge. The button is disabled
            // while bezig, so two loads cannot overlap from here.
            TextButton(onClick = {
                focusAnchor.requestFocus()
                keyboard?.hide()
                laad(functions, toegang, alive, bezig, fout, machines, overzicht)
            }, enabled = !bezig.value) { Text("Vernieuw") }
        }

        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Status rows are list items themselves, so they scroll with the machines instead of
            // taking fixed space.
            if (bezig.value) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            fout.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            melding.value?.let { item { Text(it) } }
            // The empty hint shows only when nothing is loading and no error is shown, so a failed
            // load does not read as having no machines.
            if (!bezig.value && machines.value.isEmpty() && fout.value == null) item {
                Text("Nog geen machines toegewezen.")
            }
            // Rows are keyed by id so each card keeps its identity when a reload reorders or
            // shrinks the list.
            items(machines.value, key = { it["id"].toString() }) { machine ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(machine["naam"].toString())
                        Text(machine["id"].toString())
                        // Opens the same return dialog a scan of an own machine opens, after
                        // clearing any earlier error.
                        Button(
                            onClick = {
                                focusAnchor.requestFocus()
                                keyboard?.hide()
                                fout.value = null
                                geselecteerd.value = machine
                            },
                            enabled = !bezig.value,
                        ) { Text("Retour melden") }
                    }
                }
            }
        }

        Surface(shadowElevation = 6.dp) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Clears both messages before scanning, so whatever shows afterwards belongs to
                // this scan. Orientation lock is off so the label can be scanned in either
                // orientation.
                Button(
                    onClick = {
                        focusAnchor.requestFocus()
                        keyboard?.hide()
                        fout.value = null
                        melding.value = null
                        scan.launch(
                            ScanOptions()
                                .setOrientationLocked(false)
                                .setPrompt("Scan het QR-label op de machine")
                                .setBeepEnabled(false)
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 54.dp),
                    enabled = !bezig.value,
                ) { Text("Scan machine") }

                TextButton(
                    onClick = {
                        focusAnchor.requestFocus()
                        keyboard?.hide()
                        toegang.uitloggen()
                    },
                    modifier = Modifier.align(Alignment.End),
                    enabled = !bezig.value,
                ) { Text("Uitloggen") }
            }
        }
    }

    // The request dialog exists only while aanvraagMachine is set, so setting it to null is what
    // closes it.
    aanvraagMachine.value?.let { machine ->
        val dialoogFocus = remember(machine["id"]) { FocusRequester() }
        // Outside taps and back are ignored while a request runs, so the dialog cannot close
        // mid-call.
        AlertDialog(
            onDismissRequest = {
                if (!bezig.value) {
                    focusAnchor.requestFocus()
                    keyboard?.hide()
                    aanvraagMachine.value = null
                }
            },
            title = { Text("Machine aanvragen") },
            text = {
                val dialoogToetsenbord = LocalSoftwareKeyboardController.current

                fun klaarInDialoog() {
                    // Moves focus to the dialog's own column and hides the keyboard through the
                    // controller read inside the dialog content. The screen's keyboard and
                    // focusAnchor are not used here.
                    dialoogFocus.requestFocus()
                    dialoogToetsenbord?.hide()
                }

                Column(
                    Modifier
                        .heightIn(max = 260.dp)
                        .verticalScroll(rememberScrollState())
                        .focusRequester(dialoogFocus)
                        .focusable(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("${machine["naam"]}\n${machine["id"]}")
                    // Input longer than 200 characters is dropped whole, so the field keeps its
                    // last valid value. Enter or Done hides the keyboard without sending.
                    OutlinedTextField(
                        value = bestemming.value,
                        onValueChange = { if (it.length <= 200) bestemming.value = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .bijEnter { klaarInDialoog() },
                        enabled = !bezig.value,
                        label = { Text("Bestemming") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { klaarInDialoog() }),
                    )
                    // The shared error state shows here too, so a failed request appears inside
                    // the still-open dialog.
                    fout.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    if (bezig.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            },
            confirmButton = {
                val dialoogToetsenbord = LocalSoftwareKeyboardController.current
                Button(
                    onClick = {
                        dialoogFocus.requestFocus()
                        dialoogToetsenbord?.hide()
                        verstuur(
                            functions, focusAnchor, keyboard, bezig, fout, melding, toegang, alive, machines, overzicht,
                            mapOf(
                                "actie" to "scanRegistreren",
                                "id" to machine["id"],
                                "bestemming" to bestemming.value.trim(),
                            ),
                            "De machine staat nu op jouw naam."
                        ) { aanvraagMachine.value = null }
                    },
                    enabled = !bezig.value && bestemming.value.isNotBlank(),
                ) { Text("Aanvragen") }
            },
            dismissButton = { TextButton(onClick = {
                focusAnchor.requestFocus()
                keyboard?.hide()
                aanvraagMachine.value = null
            }, enabled = !bezig.value) { Text("Annuleren") } },
        )
    }

    // The return dialog follows the same pattern, driven by geselecteerd.
    geselecteerd.value?.let { machine ->
        val onderdelen = (machine["onderdelen"] as? List<*>)?.map { it.toString() } ?: emptyList()
        AlertDialog(
            onDismissRequest = {
                if (!bezig.value) {
                    geselecteerd.value = null
                }
            },
            title = { Text("Machine retourneren") },
            text = {
                Column(
                    Modifier
                        .heightIn(max = 320.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(machine["naam"].toString())
                    Text("Vink aan wat je terugbrengt. Niet aangevinkte onderdelen worden als ontbrekend gemeld.")
                    onderdelen.forEach { onderdeel ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Toggling adds or removes the part name in retourOnderdelen. Only
                            // ticked names are sent as aanwezig.
                            Checkbox(
                                checked = onderdeel in retourOnderdelen.value,
                                onCheckedChange = { aan ->
                                    retourOnderdelen.value = if (aan) retourOnderdelen.value + onderdeel
                                    else retourOnderdelen.value - onderdeel
                                },
                                enabled = !bezig.value,
                            )
                            Text(onderdeel, Modifier.weight(1f))
                        }
                    }
                    fout.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    if (bezig.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        verstuur(
                            functions, focusAnchor, keyboard, bezig, fout, melding, toegang, alive, machines, overzicht,
                            mapOf("actie" to "retour", "id" to machine["id"], "aanwezig" to retourOnderdelen.value),
                            "Retour verwerkt."
                        ) { geselecteerd.value = null }
                    },
                    enabled = !bezig.value,
                ) { Text("Bevestigen") }
            },
            dismissButton = { TextButton(onClick = {
                geselecteerd.value = null
            }, enabled = !bezig.value) { Text("Annuleren") } },
        )
    }
}

/**
 * Fetches the lijst action and splits the response into the user's own machines and the full
 * overzicht. Its callbacks write state only while isGeldig holds.
 */
private fun laad(
    functions: FirebaseFunctions,
    toegang: AccountToegang,
    alive: MutableState<Boolean>,
    bezig: MutableState<Boolean>,
    fout: MutableState<String?>,
    machines: MutableState<List<Map<String, Any?>>>,
    overzicht: MutableState<List<Map<String, Any?>>>,
    onKlaar: (() -> Unit)? = null,
) {
    // Does nothing for a stale screen or account, and leaves bezig unchanged in that case.
    if (!toegang.isGeldig(alive)) return
    bezig.value = true
    fout.value = null
    functions.getHttpsCallable("materieelBeheer").call(mapOf("actie" to "lijst"))
        .addOnSuccessListener { result ->
            if (toegang.isGeldig(alive)) {
                @Suppress("UNCHECKED_CAST")
                val data = result.data as Map<String, Any?>
                // Keeps machines whose medewerkerUid is this user and whose status is Uitgeleend,
                // sorted by the text form of naam. A missing or mistyped machines entry gives an
                // empty list.
                @Suppress("UNCHECKED_CAST")
                machines.value = (data["machines"] as? List<Map<String, Any?>> ?: emptyList())
                    .filter { it["medewerkerUid"] == toegang.uid && it["status"] == "Uitgeleend" }
                    .sortedBy { it["naam"].toString() }
                @Suppress("UNCHECKED_CAST")
                overzicht.value = data["overzicht"] as? List<Map<String, Any?>> ?: emptyList()
                // bezig is cleared before onKlaar runs, so a dialog opened by the scan callback
                // starts with its controls enabled.
                bezig.value = false
                onKlaar?.invoke()
            }
        }
        .addOnFailureListener { e ->
            if (toegang.isGeldig(alive)) { bezig.value = false; fout.value = e.foutTekst() }
        }
}

/**
 * Sends one action with its payload and shows tekst on success. The success text is set before
 * laad, and laad clears only fout, so the text stays visible after the reload.
 */
private fun verstuur(
    functions: FirebaseFunctions,
    focusAnchor: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    bezig: MutableState<Boolean>,
    fout: MutableState<String?>,
    succes: MutableState<String?>,
    toegang: AccountToegang,
    alive: MutableState<Boolean>,
    machines: MutableState<List<Map<String, Any?>>>,
    overzicht: MutableState<List<Map<String, Any?>>>,
    data: Map<String, Any?>,
    tekst: String,
    klaar: () -> Unit,
) {
    focusAnchor.requestFocus()
    keyboard?.hide()
    // bezig stays true through the follow-up laad on success and is cleared only when that load
    // finishes. Buttons therefore stay disabled across both calls.
    bezig.value = true
    fout.value = null
    succes.value = null
    functions.getHttpsCallable("materieelBeheer").call(data)
        .addOnSuccessListener {
            if (toegang.isGeldig(alive)) {
                klaar()
                succes.value = tekst
                laad(functions, toegang, alive, bezig, fout, machines, overzicht)
            }
        }
        .addOnFailureListener { e ->
            if (toegang.isGeldig(alive)) { bezig.value = false; fout.value = e.foutTekst() }
        }
}

/**
 * True only while the screen is alive and the currently signed-in Firebase user still has this
 * uid. This guards every server callback.
 */
private fun AccountToegang.isGeldig(alive: MutableState<Boolean>): Boolean {
    return alive.value && KlantFirebase.auth.currentUser?.uid == uid
}

/**
 * Maps a failure to user text. INVALID_ARGUMENT and FAILED_PRECONDITION show the server's message,
 * or a generic check-your-input line when it has none.
 */
private fun Exception.foutTekst(): String {
    return when ((this as? FirebaseFunctionsException)?.code) {
        FirebaseFunctionsException.Code.INVALID_ARGUMENT,
        FirebaseFunctionsException.Code.FAILED_PRECONDITION -> message ?: "Controleer de invoer."
        FirebaseFunctionsException.Code.PERMISSION_DENIED ->
            "Je mag dit niet uitvoeren. Vernieuw je toegang of neem contact op met het magazijn."
        // Any other code, and any exception that is not a FirebaseFunctionsException, gives a
        // message asking the user to refresh before retrying.
        FirebaseFunctionsException.Code.UNAUTHENTICATED -> "Log opnieuw in."
        else -> "Geen bevestiging ontvangen. Vernieuw het overzicht voordat je opnieuw probeert."
    }
}
