/*
 * Stores an equipment catalogue as a JSON array in SharedPreferences under one key, and always
 * includes the built-in first item. lees parses every entry through definitie. voegToe picks the
 * next number, checks the new item, then writes the array built by metDefinitie together with the
 * item's per-item keys in a single commit.
 */
/*
 * Shows a dialog for adding a machine with a name, a list of parts and a location. The parts text
 * is cleaned into a list on every recomposition. The confirm button passes the name, that list and
 * the location to opslaan and shows whatever it returns as a message. The caller drives bezig and
 * externeFout, so the dialog itself keeps only the form fields and that message.
 */
package com.raltemex.demo

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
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

object MaterieelCatalogus {
    const val SLEUTEL = "materieel_catalogus"
    val eerste = Materieel("FOX-001", "Makita accu-haakse slijper", listOf("Slijper", "Mbox", "Accu 1", "Accu 2", "Lader"))

    fun lees(opslag: SharedPreferences): List<Materieel> {
        val array = JSONArray(opslag.getString(SLEUTEL, "[]") ?: "[]")
        val materieel = (0 until array.length()).map { definitie(array.getJSONObject(it)) }.toMutableList()
        // When storage lacks the built-in item it is put in front, so an empty store yields just
        // that item.
        if (materieel.none { it.id == eerste.id }) materieel.add(0, eerste)
        // Duplicate ids in storage make this throw.
        require(materieel.map { it.id }.distinct().size == materieel.size)
        // Sorting is numeric, so FOX-010 follows FOX-009 whatever the stored order.
        return materieel.sortedBy { it.id.removePrefix("FOX-").toInt() }
    }

    fun definitie(json: JSONObject): Materieel {
        val nummer = json.get("id") as? String ?: error("Ongeldig nummer")
        // Three to nine digits are allowed and zero is rejected, so FOX-000 and FOX-12 both fail.
        require(Regex("FOX-[0-9]{3,9}").matches(nummer) && nummer.removePrefix("FOX-").toInt() > 0)
        val titel = json.get("naam") as? String ?: error("Ongeldige naam")
        require(titel.isNotBlank())
        val jsonOnderdelen = json.getJSONArray("onderdelen")
        val onderdelen = (0 until jsonOnderdelen.length()).map { jsonOnderdelen.get(it) as? String ?: error("Ongeldig onderdeel") }
        require(onderdelen.isNotEmpty() && onderdelen.all { it.isNotBlank() })
        require(onderdelen.distinct().size == onderdelen.size)
        return Materieel(nummer, titel, onderdelen)
    }

    fun metDefinitie(opslag: SharedPreferences, materieel: Materieel): String {
        // An item with the same id replaces the stored one instead of being duplicated.
        val alles = lees(opslag).filterNot { it.id == materieel.id } + materieel
        return JSONArray(alles.map { it.json() }).toString()
    }

    fun voegToe(opslag: SharedPreferences, naam: String, onderdelen: List<String>, locatie: String): Materieel {
        require(naam.isNotBlank() && locatie.isNotBlank())
        // Highest number known from the catalogue and from stored per-item keys
        val bekend = (lees(opslag).map { it.id.removePrefix("FOX-").toInt() } + opslag.all.keys.mapNotNull { sleutel ->
            Regex("FOX-([0-9]+)_.*").matchEntire(sleutel)?.groupValues?.get(1)?.toIntOrNull()
        }).maxOrNull() ?: 1
        // Keys such as FOX-007_status also count, so with those present and catalogue FOX-001 the
        // new id is FOX-008.
        val nieuw = bekend + 1
        require(nieuw <= 999999999)
        val materieel = Materieel("FOX-" + nieuw.toString().padStart(3, '0'), naam.trim(), onderdelen)
        // The checks used when reading run here, so an invalid item throws before anything is
        // written.
        definitie(materieel.json())
        // A failed commit makes check throw.
        check(opslag.edit()
            .putString(SLEUTEL, metDefinitie(opslag, materieel))
            .putString("${materieel.id}_status", "Beschikbaar")
            .putString("${materieel.id}_bestemming", locatie.trim())
            .putString("${materieel.id}_medewerker", "")
            .putLong("${materieel.id}_registratietijd", 0L)
            .putString("${materieel.id}_geschiedenis", "[]")
            .commit())
        return materieel
    }
}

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
