/*
 * Composable pieces of a single inspection item form, each an extension on LazyItemScope so it can
 * be emitted inside a lazy list item. Field values are read from the item JSONObject with
 * optString, so a missing key shows as empty text. Edits go through change or answer together with
 * the shared current state, which holds the edited item as a JSON string. Every input is enabled
 * only while concept is true and sending is false. Input lambdas are wrapped in remember so
 * recomposition reuses them until their keys change.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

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
                change(current, field, s.take(if (field == "werkzaamheden") 1_000 else 240))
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
            locatie = item.optJSONObject("gps"),
            actief = concept && !sending.value,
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
    answersJson: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    // The stored status code is the first of each pair; if "status" is absent, no button is
    // selected.
    listOf("ok" to "In orde", "fout" to "Niet in orde", "nvt" to "Niet van toepassing").forEach { (value, text) ->
        Row(verticalAlignment = Alignment.Top) {
            RadioButton(
                selected = item.optString("status") == value,
                onClick = remember(current, value) {
                    { answer(answersJson, current, "status", value) }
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
    answersJson: MutableState<String>,
) {
    // The explanation is capped at 1,000 characters, and its label switches to required when the
    // status is "fout".
    OutlinedTextField(
        value = item.optString("toelichting"),
        onValueChange = remember(current) {
            { s -> answer(answersJson, current, "toelichting", s.take(1_000)) }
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
