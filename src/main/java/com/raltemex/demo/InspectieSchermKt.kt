/*
 * Builds the lazy-list rows of an inspection analysis form: two checkboxes, text fields and a
 * deadline picker. Each row reads its value from a JSONObject and sends every edit through
 * changeAnswer together with the shared concept (the draft), step and locked state. A
 * control is enabled only when actief is true and readBoolean(locked) is false, so one lock
 * disables the whole form.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

// Lazy list item builders for the direct-danger, shutdown, measure, required text and deadline fields,
// with their change handlers.
@Composable
internal fun LazyItemScope.directGevaarItem(antwoord: JSONObject, concept: MutableState<String?>, actief: Boolean, step: MutableState<Int>, locked: MutableState<Boolean>) = Row {
    // The onCheckedChange lambda is remembered per concept instance, so recomposition reuses the
    // same callback until the concept holder itself is replaced.
    Checkbox(checked = antwoord.optBoolean("directGevaar"), enabled = actief && !readBoolean(locked), onCheckedChange = remember(concept) { { changeAnswer(step, concept, "directGevaar", it) } })
    Text("Direct gevaar", modifier = Modifier.padding(top = 12.dp))
}

/**
 * Input is cut with take(1000), so a pasted 1200-character text is stored as its first 1000
 * characters.
 */
@Composable
internal fun LazyItemScope.maatregelItem(antwoord: JSONObject, actief: Boolean, concept: MutableState<String?>, locked: MutableState<Boolean>, step: MutableState<Int>) = OutlinedTextField(
    value = antwoord.optString("maatregel"),
    onValueChange = remember(concept) { { changeAnswer(step, concept, "maatregel", it.take(1000)) } },
    modifier = Modifier.fillMaxWidth(),
    enabled = actief && !readBoolean(locked),
    label = ComposableSingletonsInspectieSchermKt.onmiddellijkeMaatregelLabel,
)

@Composable
internal fun LazyItemScope.stilgelegdItem(antwoord: JSONObject, concept: MutableState<String?>, actief: Boolean, step: MutableState<Int>, locked: MutableState<Boolean>) = Row {
    Checkbox(checked = antwoord.optBoolean("stilgelegd"), enabled = actief && !readBoolean(locked), onCheckedChange = remember(concept) { { changeAnswer(step, concept, "stilgelegd", it) } })
    Text("Werk stilgelegd", modifier = Modifier.padding(top = 12.dp))
}

/**
 * key is among the remember keys because the callback captures it. The limit is 1000 characters
 * for vervolgactie and 160 for any other key, so 200 typed characters keep only the first 160.
 */
@Composable
internal fun LazyItemScope.textFieldItem(item: JSONObject, key: String, actief: Boolean, concept: MutableState<String?>, locked: MutableState<Boolean>, step: MutableState<Int>, label: String) = OutlinedTextField(
    value = item.optString(key),
    onValueChange = remember(concept, key) { { changeAnswer(step, concept, key, it.take(if (key == "vervolgactie") 1000 else 160)) } },
    modifier = Modifier.fillMaxWidth(),
    enabled = actief && !readBoolean(locked),
    label = { Text("$label (verplicht)") },
)

/**
 * The key block rebuilds the date field whenever the item id or readInt(step) changes, so
 * state inside InspectieActiedatum is not carried over between items.
 */
@Composable
internal fun LazyItemScope.deadlineItem(item: JSONObject, antwoord: JSONObject, actief: Boolean, concept: MutableState<String?>, step: MutableState<Int>, locked: MutableState<Boolean>) = key(item.getString("id"), readInt(step)) { InspectieActiedatum(antwoord.optString("deadline"), actief && !readBoolean(locked), remember(concept) { { changeAnswer(step, concept, "deadline", it) } }) }

/*
 * Lets the user pick a required action date from a dropdown, storing it as a yyyy-MM-dd string but
 * showing it as a long Dutch date. Choosing an entry passes its ISO string to onSelect and closes
 * the menu.
 */
@Composable
private fun InspectieActiedatum(value: String, enabled: Boolean, onSelect: (String) -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    val today = inspectieVandaag()
    // Keyed on today, so the option list is rebuilt once inspectieVandaag returns a new date, such
    // as after midnight on the next recomposition.
    val options = remember(today) { inspectieActiedatums(today) }
    val readable = remember { SimpleDateFormat("EEEE d MMMM yyyy", Locale.forLanguageTag("nl-NL")) }
    val iso = remember { SimpleDateFormat("yyyy-MM-dd", Locale.ROOT) }
    Column {
        Text("Uiterste actiedatum (verplicht)")
        Box {
            OutlinedButton(onClick = { expanded.value = true }, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
                // Shows the stored ISO date in Dutch, a prompt when there is none
                InspectieActiedatumButtonContent(value, readable, iso)
            }
            // Requiring enabled too keeps the menu hidden if the field is disabled while expanded
            // is still true.
            DropdownMenu(expanded = expanded.value && enabled, onDismissRequest = { expanded.value = false }) {
                InspectieActiedatumMenuItems(options, onSelect, readable, iso, expanded)
            }
        }
        Text("Kies vandaag of maximaal 5 kalenderdagen vooruit.")
    }
}

// The picker's button text and menu entries: dates are kept as yyyy-MM-dd strings, and the label
// and every entry pass through the same parse-and-reformat helper.

/**
 * These are list positions: the first option is labelled as today and the second as tomorrow, so
 * callers must put the options in that order.
 */
private const val ActiedatumMenuToday = 0

private const val ActiedatumMenuTomorrow = 1

// Formats a stored date for display; falls back to the raw value when it cannot be parsed.
private fun inspectieActiedatumLabel(
    displayFormat: SimpleDateFormat,
    apiFormat: SimpleDateFormat,
    api: String,
): String {
    // A ParseException and a null parse result (through requireNotNull) both reach getOrElse, so
    // any input that apiFormat cannot read comes back unchanged.
    return runCatching {
        val date = apiFormat.parse(api)
        displayFormat.format(requireNotNull(date))
    }.getOrElse { api }
}

@Composable
private fun RowScope.InspectieActiedatumButtonContent(
    actiedatum: String,
    displayFormat: SimpleDateFormat,
    apiFormat: SimpleDateFormat,
) {
    // A blank actiedatum shows a prompt instead of a date, and the trailing triangle marks the
    // button as a dropdown.
    Text(
        text = if (actiedatum.isBlank()) {
            "Kies een datum  \u25BE"
        } else {
            "${inspectieActiedatumLabel(displayFormat, apiFormat, actiedatum)}  \u25BE"
        },
    )
}

@Composable
private fun ColumnScope.InspectieActiedatumMenuItems(
    options: List<String>,
    onSelected: (String) -> Unit,
    displayFormat: SimpleDateFormat,
    apiFormat: SimpleDateFormat,
    menuExpanded: MutableState<Boolean>,
) {
    // The click lambda is remembered per onSelected and datum, so each item keeps a stable handler
    // across recompositions; it closes the menu before it reports the choice.
    options.forEachIndexed { index, datum ->
        val select = remember(onSelected, datum) {
            { menuExpanded.value = false; onSelected(datum) }
        }
        DropdownMenuItem(
            text = {
                val label = inspectieActiedatumLabel(displayFormat, apiFormat, datum)
                Text(
                    text = when (index) {
                        // For example, index 0 with label X reads "Vandaag · X", index 1 reads
                        // "Morgen · X", and index 2 onward shows the label alone.
                        ActiedatumMenuToday -> "Vandaag \u00B7 $label"
                        ActiedatumMenuTomorrow -> "Morgen \u00B7 $label"
                        else -> label
                    },
                )
            },
            onClick = select,
        )
    }
}
