/*
 * Adds the rows of one inspection form to a lazy list: a read-only management status line, a photo
 * picker, length-capped text fields, a yes/no radio pair, a fill count and a submit button. Each
 * row reads its current value from the answer JSONObject and passes edits to changeField or
 * answerField along with the shared selected state, which holds the chosen question as a JSON
 * string. Every editable control is disabled while locked is true, and the submit button only sets
 * the submitRequested flag.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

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
    vraag: JSONObject,
    fotoCountState: MutableState<Int>,
    locked: MutableState<Boolean>
) {
    item {
        val photoCount = fotoCount(fotoCountState)
        val foto = antwoord.optString("foto")

        InspectieFoto(
            fotoCount = photoCount,
            photo = foto,
            // From three photos on, only answers that already hold a photo stay editable
            enabled = enabled && !isLocked(locked) &&
                (count < 3 || antwoord.optString("foto").isNotBlank())
        ) { index, photo ->
            selectedJson(selected)?.let { s ->
                if (org.json.JSONObject(s).getString("id") == vraag.getString("id")) {
                    answerField(fotoCountState, selected, "foto", photo, index)
                }
            }
        }

        Text("Maximaal 3 foto’s per inspectie. Foto’s worden verkleind.")
    }
}

private fun LazyListScope.fieldItem(
    antwoord: JSONObject,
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
            value = antwoord.optString(field),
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
            enabled = enabled && !isLocked(locked),
            label = { Text(labelText) }
        )
    }
}

private fun LazyListScope.besprokenItem(
    antwoord: JSONObject,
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
                    selected = antwoord.optString("besproken") == option.first,
                    onClick = { changeField(selected, "besproken", option.first) },
                    enabled = enabled && !isLocked(locked)
                )
                Text(option.second, modifier = Modifier.padding(top = 12.dp))
            }
        }
    }
}

private fun LazyListScope.ingevuldItem(inspectie: org.json.JSONObject, vragen: JSONArray) {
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
                setBoolState(submitRequested, true)
            },
            enabled = !isLocked(locked)
        ) { Text("Inspectie indienen bij beheer") }
    }
}
