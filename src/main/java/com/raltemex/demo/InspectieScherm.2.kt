/*
 * Builds the header and the per-inspection rows of the inspection list screen. Both composables
 * share the caller's MutableState holders, so this screen drives the form by writing to them.
 * Opening something always follows the same order: put the inspection JSON in draftJson, set step
 * to 0, then set showList to false. Every button is disabled while busy is true, so only one
 * action runs at a time.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.firebase.functions.HttpsCallableReference
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Header above the list, with the actions to start a new inspection, reopen the local draft or
 * reload the list.
 */
@Composable
private fun LazyItemScope.InspectieOverzichtKop(
    inspecties: JSONArray,
    draftJson: MutableState<String>,
    showList: MutableState<Boolean>,
    draftFile: File,
    functions: HttpsCallableReference,
    list: MutableState<JSONArray>,
    busy: MutableState<Boolean>,
    hasLocalDraft: MutableState<Boolean>,
    confirmNew: MutableState<Boolean>,
    step: MutableState<Int>,
    error: MutableState<String>
) {
    Text("Concepten zijn nog geen ingediende inspecties. Na indienen wordt het rapport automatisch voor management klaargezet.")
    Button(
        onClick = {
            // An existing local draft would be replaced, so ask first.
            if (hasLocalDraft.value) {
                confirmNew.value = true
            } else {
                nieuw(inspecties, draftJson, step, showList, error)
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
        onClick = { load(list, functions, busy, error) },
        enabled = !busy.value
    ) { Text("Vernieuwen") }
}

@Composable
private fun LazyItemScope.InspectieRij(
    inspectie: JSONObject,
    functions: HttpsCallableReference,
    draftJson: MutableState<String>,
    showList: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    step: MutableState<Int>,
    error: MutableState<String>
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
                    call(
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
