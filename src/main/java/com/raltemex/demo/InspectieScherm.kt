/*
 * Handles the inspection screen's draft editing and server calls by reading and writing Compose
 * MutableState holders that the caller passes in. Every request goes through callFunction, which
 * sets the loading flag, clears the message and turns the callable's result into a JSONObject. The
 * draft is a JSON string in concept: newInspectie creates it, changeField and changeAnswer rewrite
 * it, and save uploads it and, when confirming, submits it, then clears it and reloads the list.
 * openPdf fetches a Base64 report and opens it in a viewer. InspectieScherm owns that state and
 * shows the list or the form; the pieces after it are the list rows, form items and photo control.
 */
package com.raltemex.demo

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.firebase.functions.HttpsCallableReference
import java.io.File
import java.util.Calendar
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Accessors for the screen's Compose state. */
private fun readJson(state: MutableState<String?>): String? = state.value

private fun readArray(state: MutableState<JSONArray>): JSONArray = state.value

internal fun readInt(state: MutableState<Int>): Int = state.value

private fun writeInt(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readBoolean(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeJson(state: MutableState<String?>, value: String?) {
    state.value = value
}

/** Today as yyyy-MM-dd, the form the draft stores and eersteInspectieFout compares. */
internal fun inspectieVandaag(): String = jour(Calendar.getInstance())

/** The callable takes plain maps and lists, not org.json objects, so nested values are converted too. */
private fun jsonMap(json: JSONObject): Map<String, Any?> =
    json.keys().asSequence().associateWith { jsonWaarde(json.opt(it)) }

private fun jsonWaarde(value: Any?): Any? = when (value) {
    is JSONObject -> jsonMap(value)
    is JSONArray -> (0 until value.length()).map { jsonWaarde(value.opt(it)) }
    JSONObject.NULL -> null
    else -> value
}

private fun callFunction(
    fn: HttpsCallableReference,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    data: Map<String, Any?>,
    onFailure: ((Exception) -> Unit)? = null,
    onSuccess: (JSONObject) -> Unit,
) {
    // Loading is set and the message cleared before the call, so an old error disappears while the
    // request runs; both listeners reset loading again.
    writeBoolean(loading, true)
    writeJson(message, "")
    fn.call(data)
        .addOnSuccessListener {
            writeBoolean(loading, false)
            // A result that is not a map becomes an empty JSONObject, so onSuccess always receives
            // an object and must expect keys to be missing.
            @Suppress("UNCHECKED_CAST")
            onSuccess(JSONObject(it.data as? Map<String, Any?> ?: emptyMap<String, Any?>()))
        }
        .addOnFailureListener {
            writeBoolean(loading, false)
            // The server's error text is shown when there is one; the fixed text appears only for
            // an exception without a message, and onFailure runs after it is set.
            writeJson(message, it.message ?: "Geen bevestiging ontvangen. Je lokale concept blijft bewaard.")
            onFailure?.invoke(it)
        }
}

private fun loadList(fn: HttpsCallableReference, inspecties: MutableState<JSONArray>, loading: MutableState<Boolean>, message: MutableState<String?>) {
    callFunction(fn, loading, message, mapOf("actie" to "inspectieLijst")) {
        setInspectieSchermArray(inspecties, it.optJSONArray("inspecties") ?: JSONArray())
    }
}

private fun newInspectie(vragen: JSONArray, concept: MutableState<String?>, step: MutableState<Int>, showList: MutableState<Boolean>, message: MutableState<String?>) {
    // Each draft gets a new random id and versie 0, and its answer rows come from the question
    // count alone, so three questions give rows with ids 1, 2, 3 and an empty status.
    concept.value = JSONObject()
        .put("id", UUID.randomUUID().toString())
        .put("versie", 0)
        .put("status", "concept")
        .put("datum", inspectieVandaag())
        .put("antwoorden", JSONArray().also { rows ->
            for (vraagId in 1..vragen.length()) {
                rows.put(JSONObject().put("id", vraagId).put("status", ""))
            }
        })
        .toString()
    writeInt(step, 0)
    writeBoolean(showList, false)
    writeJson(message, "")
}

private fun changeField(concept: MutableState<String?>, name: String, value: Any?) {
    // Throws if there is no draft, because concept is read with !!, so newInspectie must run
    // first.
    val json = JSONObject(readJson(concept)!!)
    json.put(name, value)
    concept.value = json.toString()
}

internal fun changeAnswer(
    step: MutableState<Int>,
    concept: MutableState<String?>,
    name: String,
    value: Any?,
    id: Int = readInt(step),
) {
    val json = JSONObject(readJson(concept)!!)
    // Answer ids start at 1 but the array starts at 0, so id 4 edits index 3; by default id is the
    // current step, read when the method is called.
    json.getJSONArray("antwoorden").getJSONObject(id - 1).put(name, value)
    concept.value = json.toString()
}

private fun save(
    keyboard: SoftwareKeyboardController?,
    concept: MutableState<String?>,
    confirm: MutableState<Boolean>,
    confirmDialog: MutableState<Boolean>,
    errorStep: MutableState<Int>,
    message: MutableState<String?>,
    errorCount: MutableState<Int>,
    storage: File,
    localDraft: MutableState<Boolean>,
    inspecties: MutableState<JSONArray>,
    fn: HttpsCallableReference,
    loading: MutableState<Boolean>,
    confirming: Boolean,
) {
    keyboard?.hide()
    val json = JSONObject(readJson(concept)!!)
    // Client-side checks run only when submitting; a plain save uploads the draft as it is. Each
    // failed check raises errorCount, so a repeat of the same error step still changes state.
    if (confirming) {
        writeBoolean(confirm, true)
        eersteInspectieFout(json, inspectieVandaag())?.let {
            writeBoolean(confirmDialog, false)
            writeInt(errorStep, it.stap)
            writeJson(message, it.melding)
            writeInt(errorCount, readInt(errorCount) + 1)
            return
        }
    }
    // On a failed submit, a number after vraag or afwijking in the message moves errorStep there.
    // For example, "Vraag 12 ontbreekt" selects step 12. Numbers outside 1..39, and failed plain
    // saves, leave the step unchanged.
    val onFailure: (Exception) -> Unit = {
        if (confirming) {
            writeBoolean(confirmDialog, false)
            // Jump to the question or deviation number named in the server's error message
            Regex("""(?:vraag|afwijking)\s+(\d+)""", RegexOption.IGNORE_CASE).find(it.message.orEmpty())
                ?.groupValues
                ?.get(1)
                ?.toIntOrNull()
                ?.takeIf { step -> step in 1..39 }
                ?.let { step ->
                    writeInt(errorStep, step)
                    writeInt(errorCount, readInt(errorCount) + 1)
                }
        }
    }
    callFunction(
        fn,
        loading,
        message,
        mapOf(
            "actie" to "inspectieOpslaan",
            "id" to json.getString("id"),
            "versie" to json.optLong("versie"),
            "inspectie" to jsonMap(json),
        ),
        onFailure,
    ) {
        // versie is raised only after the server has accepted the save, and the submit sends the
        // raised value: saving versie 2 stores 3 locally and submits 3.
        json.put("versie", json.optLong("versie") + 1)
        writeJson(concept, json.toString())
        if (confirming) {
            callFunction(
                fn,
                loading,
                message,
                mapOf("actie" to "inspectieIndienen", "id" to json.getString("id"), "versie" to json.optLong("versie"), "bevestigd" to true),
                onFailure,
            ) {
                writeBoolean(confirmDialog, false)
                // A confirmed submit deletes the local draft file and clears the draft before the
                // list is reloaded.
                storage.delete()
                writeBoolean(localDraft, false)
                writeJson(concept, null)
                writeBoolean(confirm, false)
                loadList(fn, inspecties, loading, message)
            }
        } else {
            writeJson(message, "Concept online opgeslagen.")
        }
    }
}

private fun openPdf(context: Context, message: MutableState<String?>, fn: HttpsCallableReference, loading: MutableState<Boolean>, id: String) {
    callFunction(fn, loading, message, mapOf("actie" to "inspectiePdf", "id" to id)) {
        // runCatching covers decoding, writing the file and starting the viewer, so any of these
        // failures shows the same fixed message.
        runCatching {
            val folder = File(context.cacheDir, "werkplaats-fotos").apply { mkdirs() }
            val file = File(folder, "inspectie-$id.pdf")
            file.writeBytes(Base64.decode(it.getString("pdf"), Base64.DEFAULT))
            // The file is shared through FileProvider with a read grant, so another app can open a
            // file in this app's cache.
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(FileProvider.getUriForFile(context, "${context.packageName}.werkplaatsfoto", file), "application/pdf")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        }.onFailure {
            writeJson(message, "Het rapport is beschikbaar, maar er kon geen PDF-lezer worden geopend.")
        }
    }
}

/**
 * The inspection screen: the list of online inspections, or the open draft as a form of 41 steps
 * (0 basic data, 1 to 39 the questions, 40 the close). All state lives here and is handed to the
 * pieces below, which read and write it through the accessors above.
 */
@Composable
fun InspectieScherm(toegang: AccountToegang, terug: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    val fn = remember(toegang.uid) { KlantFirebase.functies.getHttpsCallable("materieelBeheer") }
    // The questions ship with the app as [section, title] pairs; step n shows question n.
    val vragen = remember {
        JSONArray(context.resources.openRawResource(R.raw.inspectie_vragen).bufferedReader().use { it.readText() })
    }
    // One local draft per account, so a colleague on the same phone never opens another's draft.
    val storage = remember(toegang.uid) { File(context.filesDir, "inspectie-concept-${toegang.uid}.json") }
    val inspecties = remember(toegang.uid) { mutableStateOf(JSONArray()) }
    val concept = remember(toegang.uid) { mutableStateOf<String?>(null) }
    val localDraft = remember(storage) { mutableStateOf(storage.exists()) }
    val step = remember { mutableStateOf(0) }
    val showList = remember { mutableStateOf(true) }
    val loading = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val confirm = remember { mutableStateOf(false) }
    val confirmDialog = remember { mutableStateOf(false) }
    val confirmNew = remember { mutableStateOf(false) }
    val errorCount = remember { mutableStateOf(0) }
    fun opslaan(confirming: Boolean) =
        save(keyboard, concept, confirm, confirmDialog, step, message, errorCount, storage, localDraft, inspecties, fn, loading, confirming)

    LaunchedEffect(toegang.uid) { loadList(fn, inspecties, loading, message) }
    // Every edit of an open concept goes to the local file at once, so it survives a lost
    // connection or a closed app; a submitted inspection opened for viewing is not written.
    LaunchedEffect(readJson(concept)) {
        readJson(concept)?.takeIf { JSONObject(it).optString("status") == "concept" }?.let {
            storage.writeText(it)
            writeBoolean(localDraft, true)
        }
    }
    Column(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (readBoolean(loading)) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The message is an error or a confirmation such as "Concept online opgeslagen.".
        readJson(message)?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
        val draft = readJson(concept)
        // After a submit the draft is cleared, which brings the list back.
        if (readBoolean(showList) || draft == null) {
            LazyColumn(Modifier.weight(1f).testTag("inspectieLijst"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item {
                    TextButton(onClick = terug) { Text("← Hoofdmenu") }
                    Text("Werkplekinspecties", style = MaterialTheme.typography.headlineSmall)
                    InspectieOverzichtKop(vragen, concept, showList, storage, fn, inspecties, loading, localDraft, confirmNew, step, message)
                }
                val lijst = readArray(inspecties)
                if (lijst.length() == 0) item(content = ComposableSingletonsInspectieSchermKt.geenInspectiesText)
                items(lijst.length()) { InspectieRij(lijst.getJSONObject(it), fn, concept, showList, loading, step, message) }
            }
        } else {
            val inspectie = JSONObject(draft)
            val bewerkbaar = inspectie.optString("status") == "concept"
            val lijstState = rememberLazyListState()
            // A new step, or a failed check that names a step, starts at the top of the page.
            LaunchedEffect(readInt(step), readInt(errorCount)) { lijstState.scrollToItem(0) }
            TextButton(onClick = { keyboard?.hide(); writeBoolean(showList, true) }) { Text("← Overzicht") }
            LazyColumn(
                Modifier.weight(1f).testTag("inspectieFormulier"),
                state = lijstState,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                inspectieStap(inspectie, vragen, bewerkbaar, concept, step, loading, keyboard, confirmDialog)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (readInt(step) > 0) {
                    OutlinedButton(onClick = { writeInt(step, readInt(step) - 1) }, content = ComposableSingletonsInspectieSchermKt.vorigeButtonText)
                }
                if (readInt(step) < 40) {
                    OutlinedButton(onClick = { writeInt(step, readInt(step) + 1) }, content = ComposableSingletonsInspectieSchermKt.volgendeButtonText)
                }
                if (WindowInsets.ime.getBottom(LocalDensity.current) > 0) {
                    TextButton(onClick = { keyboard?.hide() }, content = ComposableSingletonsInspectieSchermKt.toetsenbordSluitenButtonText)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (bewerkbaar) {
                    Button(onClick = { opslaan(false) }, enabled = !readBoolean(loading), content = ComposableSingletonsInspectieSchermKt.conceptOpslaanButtonText)
                    // After a refused submit the user fixes the named step and submits again from here.
                    if (readBoolean(confirm)) {
                        Button(onClick = { opslaan(true) }, enabled = !readBoolean(loading), content = ComposableSingletonsInspectieSchermKt.opnieuwIndienenButtonText)
                    }
                } else {
                    OutlinedButton(
                        onClick = { openPdf(context, message, fn, loading, inspectie.getString("id")) },
                        enabled = !readBoolean(loading),
                        content = ComposableSingletonsInspectieSchermKt.pdfOpenenButtonText,
                    )
                }
            }
        }
    }
    if (readBoolean(confirmNew)) {
        AlertDialog(
            onDismissRequest = { writeBoolean(confirmNew, false) },
            confirmButton = {
                TextButton(
                    onClick = {
                        writeBoolean(confirmNew, false)
                        newInspectie(vragen, concept, step, showList, message)
                    },
                    content = ComposableSingletonsInspectieSchermKt.vervangenButtonText,
                )
            },
            dismissButton = { TextButton(onClick = { writeBoolean(confirmNew, false) }, content = ComposableSingletonsInspectieSchermKt.annulerenButtonText) },
            title = ComposableSingletonsInspectieSchermKt.conceptVervangenDialogTitle,
            text = ComposableSingletonsInspectieSchermKt.conceptVervangenDialogText,
        )
    }
    if (readBoolean(confirmDialog)) {
        AlertDialog(
            onDismissRequest = { writeBoolean(confirmDialog, false) },
            confirmButton = {
                Button(onClick = { opslaan(true) }, enabled = !readBoolean(loading), content = ComposableSingletonsInspectieSchermKt.controlerenEnIndienenButtonText)
            },
            dismissButton = {
                TextButton(onClick = { writeBoolean(confirmDialog, false) }, content = ComposableSingletonsInspectieSchermKt.terugNaarControlerenButtonText)
            },
            title = ComposableSingletonsInspectieSchermKt.definitiefIndienenDialogTitle,
        )
    }
}

/** The items of the current step: 0 the basic data, 1 to 39 one question, 40 the close. */
private fun LazyListScope.inspectieStap(
    inspectie: JSONObject,
    vragen: JSONArray,
    bewerkbaar: Boolean,
    concept: MutableState<String?>,
    step: MutableState<Int>,
    loading: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    confirmDialog: MutableState<Boolean>,
) {
    val stap = readInt(step)
    val antwoorden = inspectie.getJSONArray("antwoorden")
    item { headerText(bewerkbaar, step) }
    when (stap) {
        0 -> {
            item(content = ComposableSingletonsInspectieSchermKt.basisgegevensHeading)
            item(content = ComposableSingletonsInspectieSchermKt.basisgegevensHint)
            listOf(
                "project" to "Project",
                "bedrijf" to "Bedrijf",
                "locatie" to "Werkplek / adres",
                "aanspreekpunt" to "Uitvoerder / aanspreekpunt",
                "werkzaamheden" to "Werkzaamheden",
                "datum" to "Inspectiedatum (JJJJ-MM-DD)",
            ).forEach { (veld, label) -> item { answerField(inspectie, veld, bewerkbaar, concept, loading, label) } }
            item { gpsField(inspectie, bewerkbaar, concept, loading) }
        }
        in 1..vragen.length() -> {
            val antwoord = antwoorden.getJSONObject(stap - 1)
            item {
                numberedTitle(vragen.getJSONArray(stap - 1), step)
                statusOptions(antwoord, concept, bewerkbaar, step, loading)
                explanationField(antwoord, bewerkbaar, concept, loading, step)
            }
            // Management's follow-up of a submitted answer, when it has one.
            antwoord.optJSONObject("management")?.let { managementStatusItem(it) }
            // The photo limit counts over the whole inspection, not this answer.
            val fotos = (0 until antwoorden.length()).count { antwoorden.getJSONObject(it).optString("foto").isNotBlank() }
            fotoItem(antwoord, bewerkbaar, fotos, concept, inspectie, step, loading)
            if (antwoord.optString("status") == "fout") {
                item {
                    directGevaarItem(antwoord, concept, bewerkbaar, step, loading)
                    maatregelItem(antwoord, bewerkbaar, concept, loading, step)
                    stilgelegdItem(antwoord, concept, bewerkbaar, step, loading)
                    textFieldItem(antwoord, "vervolgactie", bewerkbaar, concept, loading, step, "Vervolgactie")
                    textFieldItem(antwoord, "verantwoordelijke", bewerkbaar, concept, loading, step, "Verantwoordelijke")
                    deadlineItem(antwoord, antwoord, bewerkbaar, concept, step, loading)
                }
            }
        }
        else -> {
            item(content = ComposableSingletonsInspectieSchermKt.afrondingHeading)
            besprokenItem(inspectie, bewerkbaar, concept, loading)
            fieldItem(inspectie, "besprekingToelichting", bewerkbaar, concept, loading, "Toelichting bespreking (verplicht bij nee)")
            fieldItem(inspectie, "algemeen", bewerkbaar, concept, loading, "Algemene opmerkingen")
            ingevuldItem(inspectie, vragen)
            if (bewerkbaar) submitButton(keyboard, loading, confirmDialog)
        }
    }
}

/*
 * Builds the header and the per-inspection rows of the inspection list screen. Both composables
 * share the caller's MutableState holders, so this screen drives the form by writing to them.
 * Opening something always follows the same order: put the inspection JSON in draftJson, set step
 * to 0, then set showList to false. Every button is disabled while busy is true, so only one
 * action runs at a time.
 */
/**
 * Header above the list, with the actions to start a new inspection, reopen the local draft or
 * reload the list.
 */
@Composable
private fun LazyItemScope.InspectieOverzichtKop(
    vragen: JSONArray,
    draftJson: MutableState<String?>,
    showList: MutableState<Boolean>,
    draftFile: File,
    functions: HttpsCallableReference,
    list: MutableState<JSONArray>,
    busy: MutableState<Boolean>,
    hasLocalDraft: MutableState<Boolean>,
    confirmNew: MutableState<Boolean>,
    step: MutableState<Int>,
    error: MutableState<String?>
) {
    Text("Concepten zijn nog geen ingediende inspecties. Na indienen wordt het rapport automatisch voor management klaargezet.")
    Button(
        onClick = {
            // An existing local draft would be replaced, so ask first.
            if (hasLocalDraft.value) {
                confirmNew.value = true
            } else {
                newInspectie(vragen, draftJson, step, showList, error)
            }
        },
        enabled = !busy.value
    ) { Text("Nieuwe inspectie") }
    if (hasLocalDraft.value) {
        // Only shown when a local draft exists. If the file cannot be read or its text is not a
        // JSON object, the error message is set and the screen stays on the list.
        OutlinedButton(
            onClick = {
                runCatching { JSONObject(draftFile.readText()) }
                    .onSuccess {
                        // The draft is parsed and written back out, so draftJson only ever
                        // receives text that parsed as a JSON object.
                        draftJson.value = it.toString()
                        // Setting step to 0 makes the form start at its first step whichever step
                        // was open last.
                        step.value = 0
                        showList.value = false
                    }
                    .onFailure { error.value = "Het lokale concept kon niet worden geopend." }
            },
            enabled = !busy.value
        ) { Text("Lokaal concept openen") }
    }
    OutlinedButton(
        onClick = { loadList(functions, list, busy, error) },
        enabled = !busy.value
    ) { Text("Vernieuwen") }
}

@Composable
private fun LazyItemScope.InspectieRij(
    inspectie: JSONObject,
    functions: HttpsCallableReference,
    draftJson: MutableState<String?>,
    showList: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    step: MutableState<Int>,
    error: MutableState<String?>
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            // optString gives an empty string for a missing key, so a row without a project falls
            // back to the company name.
            Text(
                inspectie.optString("project").ifBlank { inspectie.optString("bedrijf") },
                style = MaterialTheme.typography.titleMedium
            )
            Text("${inspectie.optString("datum")} \u00b7 ${inspectie.optString("locatie")}")
            // Any status other than "concept" is labelled as submitted. optInt shows 0 open
            // actions when the count is missing.
            Text(
                if (inspectie.optString("status") == "concept") "Concept"
                else "Ingediend \u00b7 ${inspectie.optInt("openActies")} open acties"
            )
            if (inspectie.optString("status") == "ingediend") {
                // An absent or unrecognised mailStatus shows the waiting text.
                Text(
                    when (inspectie.optString("mailStatus")) {
                        "verzonden" -> "Rapport aangeboden aan mailserver"
                        "mislukt" -> "Rapportmail mislukt; management kan opnieuw proberen"
                        else -> "Rapport wacht op verzending"
                    }
                )
            }
            TextButton(
                onClick = {
                    // Fetch the full inspection from the server and open it in the form.
                    callFunction(
                        functions,
                        busy,
                        error,
                        mapOf("actie" to "inspectieDetail", "id" to inspectie.getString("id"))
                    ) {
                        // The list row holds only summary fields, so the form gets the full
                        // inspection object from the server's reply.
                        draftJson.value = it.getJSONObject("inspectie").toString()
                        step.value = 0
                        showList.value = false
                    }
                },
                enabled = !busy.value
            ) {
                Text(if (inspectie.optString("status") == "concept") "Concept openen" else "Inspectie bekijken")
            }
        }
    }
}

/*
 * Composable pieces of a single inspection item form, each an extension on LazyItemScope so it can
 * be emitted inside a lazy list item. Field values are read from the item JSONObject with
 * optString, so a missing key shows as empty text. Edits go through changeField or changeAnswer with
 * the shared current state, which holds the edited item as a JSON string. Every input is enabled
 * only while concept is true and sending is false. Input lambdas are wrapped in remember so
 * recomposition reuses them until their keys change.
 */
@Composable
private fun LazyItemScope.headerText(concept: Boolean, itemIndex: MutableState<Int>) {
    // The header counts from one: itemIndex 0 shows "1 / 41", and the total is fixed rather than
    // derived from the data.
    Text(
        "${itemIndex.value + 1} / 41 · " +
            if (concept) "Concept" else "Ingediend - alleen bekijken",
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        "Bij direct gevaar: eerst veiligstellen en de verantwoordelijke waarschuwen. Wacht niet op het rapport of een e-mail.",
        color = MaterialTheme.colorScheme.error,
    )
}

@Composable
private fun LazyItemScope.answerField(
    item: JSONObject,
    field: String,
    concept: Boolean,
    current: MutableState<String?>,
    sending: MutableState<Boolean>,
    label: String,
) {
    val value = item.optString(field)
    // Input is cut before change sees it: a 300-character paste keeps 240 characters, or all 300
    // in "werkzaamheden", where the cap is 1,000.
    OutlinedTextField(
        value = value,
        onValueChange = remember(current, field) {
            { s ->
                // "werkzaamheden" allows a longer text than the other fields
                changeField(current, field, s.take(if (field == "werkzaamheden") 1_000 else 240))
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = concept && !sending.value,
        label = { Text(label) },
    )
}

@Composable
private fun LazyItemScope.gpsField(
    item: JSONObject,
    concept: Boolean,
    current: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    // Keying on the item id discards the child's remembered state when another item is shown, so
    // nothing carries over between items.
    key(item.getString("id")) {
        InspectieGps(
            value = item.optJSONObject("gps"),
            enabled = concept && !sending.value,
            onChange = remember(current, item) {
                { locatie ->
                    val saved = current.value?.let(::JSONObject)
                    // Only store the location when the edited item is still the current one
                    if (saved != null && saved.optString("id") == item.getString("id")) {
                        // A null location deletes the "gps" key rather than storing a null value.
                        if (locatie == null) saved.remove("gps") else saved.put("gps", locatie)
                        // Assigning a new string to current is what lets readers of that state see
                        // the change.
                        current.value = saved.toString()
                    }
                }
            },
        )
    }
}

@Composable
private fun LazyItemScope.numberedTitle(blok: JSONArray, itemIndex: MutableState<Int>) {
    Text(blok.getString(0), style = MaterialTheme.typography.titleMedium)
    // The raw index is used here, so index 3 shows "3." while the header shows "4 / 41"; blok
    // holds the section name at 0 and the title at 1.
    Text(
        "${itemIndex.value}. ${blok.getString(1)}",
        style = MaterialTheme.typography.titleLarge,
    )
}

@Composable
private fun LazyItemScope.statusOptions(
    item: JSONObject,
    current: MutableState<String?>,
    concept: Boolean,
    step: MutableState<Int>,
    sending: MutableState<Boolean>,
) {
    // The stored status code is the first of each pair; if "status" is absent, no button is
    // selected.
    listOf("ok" to "In orde", "fout" to "Niet in orde", "nvt" to "Niet van toepassing").forEach { (value, text) ->
        Row(verticalAlignment = Alignment.Top) {
            RadioButton(
                selected = item.optString("status") == value,
                onClick = remember(current, value) {
                    { changeAnswer(step, current, "status", value) }
                },
                enabled = concept && !sending.value,
            )
            // The top padding moves the label down to sit level with the radio button.
            Text(text, modifier = Modifier.padding(top = 12.dp))
        }
    }
}

@Composable
private fun LazyItemScope.explanationField(
    item: JSONObject,
    concept: Boolean,
    current: MutableState<String?>,
    sending: MutableState<Boolean>,
    step: MutableState<Int>,
) {
    // The explanation is capped at 1,000 characters, and its label switches to required when the
    // status is "fout".
    OutlinedTextField(
        value = item.optString("toelichting"),
        onValueChange = remember(current) {
            { s -> changeAnswer(step, current, "toelichting", s.take(1_000)) }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = concept && !sending.value,
        label = {
            Text(
                if (item.optString("status") == "fout") {
                    "Wat is waargenomen? (verplicht)"
                } else {
                    "Toelichting (optioneel)"
                },
            )
        },
    )
}

/*
 * Adds the rows of one inspection form to a lazy list: a read-only management status line, a photo
 * picker, length-capped text fields, a yes/no radio pair, a fill count and a submit button. Each
 * row reads its current value from the answer JSONObject and passes edits to changeField or
 * changeAnswer along with the shared selected state, which holds the draft inspection as a JSON
 * string. Every editable control is disabled while locked is true, and the submit button only sets
 * the submitRequested flag.
 */
/**
 * Read-only row; org.json optString yields an empty string for a missing key, so an absent status
 * or toelichting shows as blank text.
 */
private fun LazyListScope.managementStatusItem(antwoord: JSONObject) {
        item { Text("Management: ${antwoord.optString("status")} · ${antwoord.optString("toelichting")}") }
}

private fun LazyListScope.fotoItem(
    antwoord: JSONObject,
    enabled: Boolean,
    count: Int,
    selected: MutableState<String?>,
    inspectie: JSONObject,
    step: MutableState<Int>,
    locked: MutableState<Boolean>
) {
    item {
        val vraagId = readInt(step)
        val foto = antwoord.optString("foto")

        InspectieFoto(
            questionId = vraagId,
            base64 = foto,
            // From three photos on, only answers that already hold a photo stay editable
            enabled = enabled && !readBoolean(locked) &&
                (count < 3 || antwoord.optString("foto").isNotBlank())
        ) { index, photo ->
            readJson(selected)?.let { s ->
                if (JSONObject(s).getString("id") == inspectie.getString("id")) {
                    changeAnswer(step, selected, "foto", photo, index)
                }
            }
        }

        Text("Maximaal 3 foto’s per inspectie. Foto’s worden verkleind.")
    }
}

private fun LazyListScope.fieldItem(
    inspectie: JSONObject,
    field: String,
    enabled: Boolean,
    selected: MutableState<String?>,
    locked: MutableState<Boolean>,
    labelText: String
) {
    item {
        // Input is cut to a per-field maximum before it is passed to changeField: algemeen keeps
        // 1500 characters, besprekingToelichting 500 and every other field 1000, so pasting 1200
        // characters into besprekingToelichting keeps the first 500.
        OutlinedTextField(
            value = inspectie.optString(field),
            onValueChange = {
                changeField(
                    selected,
                    field,
                    it.take(
                        when (field) {
                            "algemeen" -> 1500
                            "besprekingToelichting" -> 500
                            else -> 1000
                        }
                    )
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled && !readBoolean(locked),
            label = { Text(labelText) }
        )
    }
}

private fun LazyListScope.besprokenItem(
    inspectie: JSONObject,
    enabled: Boolean,
    selected: MutableState<String?>,
    locked: MutableState<Boolean>
) {
    item {
        Text("Zijn de bevindingen besproken met het aanspreekpunt?")

        listOf("ja" to "Ja", "nee" to "Nee").forEach { option ->
            Row {
                // A button shows as selected only when the stored besproken value equals its key,
                // so an empty or unexpected value leaves both buttons unselected.
                RadioButton(
                    selected = inspectie.optString("besproken") == option.first,
                    onClick = { changeField(selected, "besproken", option.first) },
                    enabled = enabled && !readBoolean(locked)
                )
                Text(option.second, modifier = Modifier.padding(top = 12.dp))
            }
        }
    }
}

private fun LazyListScope.ingevuldItem(inspectie: JSONObject, vragen: JSONArray) {
    item {
        // Walks the indices of vragen and counts the answers whose status is non-blank; antwoorden
        // must hold at least as many entries as vragen, or getJSONObject throws a JSONException.
        val filled = (0 until vragen.length()).count { index ->
            inspectie.getJSONArray("antwoorden").getJSONObject(index).optString("status").isNotBlank()
        }
        Text(
            "Ingevuld: $filled / 39 controlepunten. " +
                "Controleer alle antwoorden voordat je indient. " +
                "Een ingediende inspectie kan niet meer worden aangepast."
        )
    }
}

private fun LazyListScope.submitButton(
    keyboardController: SoftwareKeyboardController?,
    locked: MutableState<Boolean>,
    submitRequested: MutableState<Boolean>
) {
    item {
        // The click hides the soft keyboard before setting submitRequested, and the button is
        // disabled once locked is true.
        Button(
            onClick = {
                keyboardController?.hide()
                writeBoolean(submitRequested, true)
            },
            enabled = !readBoolean(locked)
        ) { Text("Inspectie indienen bij beheer") }
    }
}

/*
 * The photo control of an inspection answer. It shows any existing Base64 image, asks for camera
 * permission if it is missing, and then launches the camera into a fresh temp file. The shot is
 * shrunk to a JPEG and reported in Base64, or an empty string on removal, through onPhoto keyed by
 * question id; errors show below its buttons. The capture steps are the helpers that follow.
 */
@Composable
private fun InspectieFoto(
    questionId: Int,
    base64: String,
    enabled: Boolean,
    onPhoto: (Int, String) -> Unit,
) {
    val context = LocalContext.current
    // The TakePicture result only reports success, so the temp file path and question id are
    // saved here when the camera is launched.
    val pendingPhotoPath = remember { mutableStateOf<String?>(null) }
    val capturingQuestionId = remember { mutableStateOf(questionId) }
    val capturingPhoto = remember { mutableStateOf(false) }
    val cameraError = remember { mutableStateOf("") }

    // The question id saved at launch is reported, not the current parameter.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        inspectieFotoOnCaptured(pendingPhotoPath, capturingPhoto, onPhoto, capturingQuestionId, cameraError, success)
    }

    // Once permission is granted, the camera opens directly, with the same setup as the button path.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        inspectieFotoCameraResult(questionId, capturingQuestionId, context, takePicture, pendingPhotoPath, cameraError, granted)
    }

    if (base64.isNotBlank()) {
        val fotoBitmap = remember(base64) {
            // Invalid Base64 throws, and unreadable bytes give null; either way no image is drawn,
            // but the remove button still appears.
            runCatching {
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }.getOrNull()
        }
        fotoBitmap?.let {
            Image(
                bitmap = it,
                contentDescription = "Inspectiefoto",
                modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp),
            )
        }
        if (enabled) {
            // Removing a photo reports an empty string for this question.
            TextButton(
                onClick = { inspectieFotoClear(onPhoto, questionId) },
                enabled = !capturingPhoto.value,
                content = { Text("Foto verwijderen") },
            )
        }
    }

    if (enabled) {
        OutlinedButton(
            onClick = {
                inspectieFotoOnClick(context, cameraPermission, cameraError, questionId, capturingQuestionId, takePicture, pendingPhotoPath)
            },
            enabled = !capturingPhoto.value,
            content = { inspectieFotoLabel(base64, capturingPhoto) },
        )
    }
    // The message is cleared on every new button click.
    if (cameraError.value.isNotBlank()) {
        Text(text = cameraError.value, color = MaterialTheme.colorScheme.error)
    }
}

/*
 * Takes, processes and clears one inspection photo per index, and picks the matching button label.
 * A click clears the error, then checks camera permission and either starts capture or asks for
 * permission, whose result leads back into the same capture step. Capture records the target index
 * and a fresh temp file path in shared state before launching the camera. The camera result reads
 * that path back, shrinks the image off the main thread, and delivers it Base64-encoded through
 * onPhoto. While this runs, bezigState is true.
 */
private fun inspectieFotoOnCaptured(
    pathState: MutableState<String?>,
    bezigState: MutableState<Boolean>,
    onPhoto: (Int, String) -> Unit,
    indexState: MutableState<Int>,
    errorState: MutableState<String>,
    success: Boolean
) {
    // The path was stored by inspectieFotoCapture, so this callback depends on that step having
    // run first.
    val file = readJson(pathState)?.let(::File)
    // On a cancelled shot or missing path, any temp file is removed and nothing is delivered;
    // bezigState stays unchanged.
    if (!success || file == null) {
        file?.delete()
        return
    }
    // Set before the thread starts so the label switches to the processing text at once.
    bezigState.value = true
    // Resize on a background thread, then hand the result back on the main thread.
    Thread {
        val result = runCatching { verkleinWerkplaatsFoto(file, 131072) }
        // Runs after runCatching has held the outcome, so the temp file is deleted on success and
        // on failure alike.
        file.delete()
        // Compose state and onPhoto are only touched on the main looper.
        Handler(Looper.getMainLooper()).post {
            bezigState.value = false
            // The index is read from indexState when the result is posted, not taken as a
            // parameter.
            result.onSuccess { data ->
                onPhoto(readInt(indexState), Base64.encodeToString(data, Base64.NO_WRAP))
            }
            result.onFailure {
                setFotoError(errorState, "Foto verwerken is niet gelukt.")
            }
        }
    }.start()
}

private fun inspectieFotoCapture(
    index: Int,
    indexState: MutableState<Int>,
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    pathState: MutableState<String?>,
    errorState: MutableState<String>
) {
    // Stored before launching because the camera result arrives later with no index of its own.
    writeInt(indexState, index)
    runCatching {
        // createTempFile picks a unique name, so a new capture never overwrites an earlier temp
        // file.
        val dir = File(context.cacheDir, "werkplaats-fotos").apply { mkdirs() }
        val temp = File.createTempFile("inspectie-", ".jpg", dir)
        setFotoPath(pathState, temp.path)
        // If no FileProvider matches this authority and directory, getUriForFile throws, and
        // runCatching turns that into the camera error.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.werkplaatsfoto", temp)
        launcher.launch(uri)
    }.onFailure {
        setFotoError(errorState, "Camera openen is niet gelukt.")
    }
}

/**
 * Handles the permission request's result, so a grant continues into the same capture step as the
 * click path.
 */
private fun inspectieFotoCameraResult(
    index: Int,
    indexState: MutableState<Int>,
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    pathState: MutableState<String?>,
    errorState: MutableState<String>,
    granted: Boolean
) {
    if (granted) {
        inspectieFotoCapture(index, indexState, context, launcher, pathState, errorState)
    } else {
        setFotoError(errorState, "Cameratoegang is nodig om een foto te maken.")
    }
}

/**
 * An empty string means no photo; the label treats a blank value as "Foto maken".
 */
private fun inspectieFotoClear(onPhoto: (Int, String) -> Unit, index: Int) = onPhoto(index, "")

private fun inspectieFotoOnClick(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    errorState: MutableState<String>,
    index: Int,
    indexState: MutableState<Int>,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    pathState: MutableState<String?>
) {
    // Clears any earlier error so only the outcome of this attempt is shown.
    setFotoError(errorState, "")
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        inspectieFotoCapture(index, indexState, context, launcher, pathState, errorState)
    } else {
        permissionLauncher.launch(Manifest.permission.CAMERA)
    }
}

@Composable
private fun RowScope.inspectieFotoLabel(opgeslagenBase64: String, bezigState: MutableState<Boolean>) {
    Text(
        when {
            readBoolean(bezigState) -> "Foto verwerken…"
            opgeslagenBase64.isBlank() -> "Foto maken"
            else -> "Foto vervangen"
        }
    )
}

private fun setInspectieSchermText(state: MutableState<String>, value: String) { state.value = value }
private fun setInspectieSchermArray(state: MutableState<JSONArray>, value: JSONArray) { state.value = value }
private fun setInspectieSchermText2(state: MutableState<String>, value: String) { state.value = value }

private fun setFotoPath(state: MutableState<String?>, value: String) { state.value = value }
/**
 * An empty string means there is no error, as the click handler uses it.
 */
private fun setFotoError(state: MutableState<String>, value: String) { state.value = value }
