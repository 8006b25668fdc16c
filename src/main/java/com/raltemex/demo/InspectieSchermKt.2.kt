/*
 * Lets the user pick a required action date from a dropdown, storing it as a yyyy-MM-dd string but
 * showing it as a long Dutch date. Choosing an entry passes its ISO string to onSelect and closes
 * the menu.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
private fun InspectieActiedatum(value: String, enabled: Boolean, onSelect: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    val today = inspectieVandaag()
    // Keyed on today, so the option list is rebuilt once inspectieVandaag returns a new date, such
    // as after midnight on the next recomposition.
    val options = remember(today) { inspectieActiedatums(today) }
    val readable = remember { SimpleDateFormat("EEEE d MMMM yyyy", Locale.forLanguageTag("nl-NL")) }
    val iso = remember { SimpleDateFormat("yyyy-MM-dd", Locale.ROOT) }
    Column {
        Text("Uiterste actiedatum (verplicht)")
        Box {
            OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
                // Shows the stored ISO date in Dutch, or the raw value if it can't be parsed
                Text(runCatching { readable.format(iso.parse(value)!!) }.getOrElse { value })
            }
            // Requiring enabled too keeps the menu hidden if the field is disabled while expanded
            // is still true.
            DropdownMenu(expanded = expanded && enabled, onDismissRequest = { expanded = false }) {
                options.forEach { day ->
                    DropdownMenuItem(
                        text = { Text(readable.format(iso.parse(day)!!)) },
                        onClick = {
                            onSelect(day)
                            expanded = false
                        }
                    )
                }
            }
        }
        Text("Kies vandaag of maximaal 5 kalenderdagen vooruit.")
    }
}
