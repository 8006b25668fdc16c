/*
 * Handles the inspection screen's draft editing and server calls by reading and writing Compose
 * MutableState holders that the caller passes in. Every request goes through callFunction, which
 * sets the loading flag, clears the message and turns the callable's result into a JSONObject. The
 * draft is a JSON string in concept: newInspectie creates it, changeField and changeAnswer rewrite
 * it, and save uploads it and, when confirming, submits it, then clears it and reloads the list.
 * openPdf fetches a Base64 report and opens it in a viewer.
 */
package com.raltemex.demo

import android.content.Context
import android.content.Intent
import android.util.Base64
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.core.content.FileProvider
import com.google.firebase.functions.HttpsCallableReference
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Accessors for the screen's Compose state. */
private fun readJson(state: MutableState<String?>): String? = state.value

private fun readArray(state: MutableState<JSONArray>): JSONArray = state.value

private fun readInt(state: MutableState<Int>): Int = state.value

private fun writeInt(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readBoolean(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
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
        writeArray(inspecties, it.optJSONArray("inspecties") ?: JSONArray())
    }
}

private fun newInspectie(vragen: JSONArray, concept: MutableState<String?>, errorStep: MutableState<Int>, confirm: MutableState<Boolean>, message: MutableState<String?>) {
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
    writeInt(errorStep, 0)
    writeBoolean(confirm, false)
    writeJson(message, "")
}

private fun changeField(concept: MutableState<String?>, name: String, value: Any?) {
    // Throws if there is no draft, because concept is read with !!, so newInspectie must run
    // first.
    val json = JSONObject(readJson(concept)!!)
    json.put(name, value)
    concept.value = json.toString()
}

private fun changeAnswer(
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
