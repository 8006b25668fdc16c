/*
 * Shows a dialog for adding a machine with a name, a list of parts and a location. The parts text
 * is cleaned into a list on every recomposition. The confirm button passes the name, that list and
 * the location to opslaan and shows whatever it returns as a message. The caller drives bezig and
 * externeFout, so the dialog itself keeps only the form fields and that message.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun MaterieelToevoegen(
    voorstel: Boolean,
    sluiten: () -> Unit,
    opslaan: (String, List<String>, String) -> String?,
    bezig: Boolean = false,
    externeFout: String? = null
) {
    // rememberSaveable keeps typed input across configuration changes, and voorstel only sets the
    // starting values.
    var naam by rememberSaveable { mutableStateOf(if (voorstel) "Makita accu-schuurmachine" else "") }
    var onderdelen by rememberSaveable { mutableStateOf(if (voorstel) "Schuurmachine\nMbox\nLader\nAccu" else "") }
    var magazijn by rememberSaveable { mutableStateOf("Magazijn") }
    // Uses plain remember, so the message from opslaan is lost when the configuration changes; a
    // null return clears it.
    var fout by remember { mutableStateOf<String?>(null) }
    // For example, "Lader\n  \n Accu " becomes ["Lader", "Accu"]. The duplicate check is
    // case-sensitive, so "Accu" and "accu" both pass.
    val onderdeelLijst = onderdelen.lines().map(String::trim).filter(String::isNotBlank)
    AlertDialog(
        onDismissRequest = sluiten,
        confirmButton = { TextButton(onClick = { fout = opslaan(naam, onderdeelLijst, magazijn) }, enabled = !bezig && naam.isNotBlank() && magazijn.isNotBlank() && onderdeelLijst.isNotEmpty() && onderdeelLijst.distinct().size == onderdeelLijst.size) { Text("Aanmaken") } },
        dismissButton = { TextButton(onClick = sluiten) { Text("Annuleren") } },
        title = { Text("Materieel toevoegen") },
        text = {
            Column(Modifier.fillMaxWidth().heightIn(max = 430.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Het FOX-nummer wordt automatisch aangemaakt. QR-labels maak en print je via de webapp.")
                OutlinedTextField(naam, { naam = it }, label = { Text("Machine") }, singleLine = true)
                OutlinedTextField(onderdelen, { onderdelen = it }, label = { Text("Onderdelen") }, supportingText = { Text("Eén onderdeel per regel") }, minLines = 4)
                OutlinedTextField(magazijn, { magazijn = it }, label = { Text("Locatie / magazijn") }, singleLine = true)
                // Mirrors the uniqueness condition that disables the confirm button, so the user
                // sees why it is disabled.
                if (onderdeelLijst.distinct().size != onderdeelLijst.size) Text("Geef elk onderdeel een unieke naam.")
                fout?.let { Text(it) }
                // Shown alongside fout, so both messages can appear at once.
                externeFout?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (bezig) Text("Opslaan…")
            }
        }
    )
}
