/*
 * Builds the lazy-list rows of an inspection analysis form: two checkboxes, text fields and a
 * deadline picker. Each row reads its value from a JSONObject and sends every edit through answer
 * together with the shared answers, changes and locked state. A control is enabled only when
 * actief is true and isLocked(locked) is false, so one lock disables the whole form.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Lazy list item builders for the direct-danger, shutdown, measure, required text and deadline fields,
// with their change handlers.
@Composable
private fun LazyItemScope.directGevaarItem(analyse: JSONObject, answers: MutableState<JSONObject>, actief: Boolean, changes: MutableState<Int>, locked: MutableState<Boolean>) = Row {
    // The onCheckedChange lambda is remembered per answers instance, so recomposition reuses the
    // same callback until the answers holder itself is replaced.
    Checkbox(checked = analyse.optBoolean("directGevaar"), enabled = actief && !isLocked(locked), onCheckedChange = remember(answers) { { answer(changes, answers, "directGevaar", it) } })
    Text("Direct gevaar", modifier = Modifier.padding(top = 12.dp))
}

/**
 * Input is cut with take(1000), so a pasted 1200-character text is stored as its first 1000
 * characters.
 */
@Composable
private fun LazyItemScope.maatregelItem(analyse: JSONObject, actief: Boolean, answers: MutableState<JSONObject>, locked: MutableState<Boolean>, changes: MutableState<Int>) = OutlinedTextField(
    value = analyse.optString("maatregel"),
    onValueChange = remember(answers) { { answer(changes, answers, "maatregel", it.take(1000)) } },
    modifier = Modifier.fillMaxWidth(),
    enabled = actief && !isLocked(locked),
    label = { Text("Maatregel") },
)

@Composable
private fun LazyItemScope.stilgelegdItem(analyse: JSONObject, answers: MutableState<JSONObject>, actief: Boolean, changes: MutableState<Int>, locked: MutableState<Boolean>) = Row {
    Checkbox(checked = analyse.optBoolean("stilgelegd"), enabled = actief && !isLocked(locked), onCheckedChange = remember(answers) { { answer(changes, answers, "stilgelegd", it) } })
    Text("Werk stilgelegd", modifier = Modifier.padding(top = 12.dp))
}

/**
 * key is among the remember keys because the callback captures it. The limit is 1000 characters
 * for vervolgactie and 160 for any other key, so 200 typed characters keep only the first 160.
 */
@Composable
private fun LazyItemScope.textFieldItem(item: JSONObject, key: String, actief: Boolean, answers: MutableState<JSONObject>, locked: MutableState<Boolean>, changes: MutableState<Int>, label: String) = OutlinedTextField(
    value = item.optString(key),
    onValueChange = remember(answers, key) { { answer(changes, answers, key, it.take(if (key == "vervolgactie") 1000 else 160)) } },
    modifier = Modifier.fillMaxWidth(),
    enabled = actief && !isLocked(locked),
    label = { Text("$label (verplicht)") },
)

/**
 * The key block rebuilds the date field whenever the item id or refreshKey(changes) changes, so
 * state inside InspectieActiedatum is not carried over between items.
 */
@Composable
private fun LazyItemScope.deadlineItem(item: JSONObject, analyse: JSONObject, actief: Boolean, answers: MutableState<JSONObject>, changes: MutableState<Int>, locked: MutableState<Boolean>) = key(item.getString("id"), refreshKey(changes)) { InspectieActiedatum(analyse.optString("deadline"), actief && !isLocked(locked), remember(answers) { { answer(changes, answers, "deadline", it) } }) }
