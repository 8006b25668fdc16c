/*
 * Shows a Compose screen that lists colleagues returned by the callable Firebase function
 * "materieelBeheer" with action "collegas". It also puts an optional warehouse contact at the top.
 * The list, the warehouse number, the busy flag and the error text live in remembered state. Only
 * laden() fills that state. It runs on first composition, whenever the account uid changes, and on
 * the refresh button. Each card shows a name and a role label, a call button, and a button that
 * opens a prefilled new-contact form.
 */
package com.raltemex.demo

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.ContactsContract
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun CollegasScherm(toegang: AccountToegang, terug: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on the uid so the list and warehouse number reset when another account is shown; the
    // search term, busy flag and error are not keyed and carry over.
    val collegas = remember(toegang.uid) { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    val magazijnTelefoon = remember(toegang.uid) { mutableStateOf("") }
    val zoekterm = remember { mutableStateOf("") }
    val bezig = remember { mutableStateOf(false) }
    val fout = remember { mutableStateOf<String?>(null) }

    fun laden() {
        bezig.value = true
        fout.value = null
        KlantFirebase.functies.getHttpsCallable("materieelBeheer")
            .call(mapOf("actie" to "collegas"))
            .addOnSuccessListener { resultaat ->
                @Suppress("UNCHECKED_CAST")
                val data = resultaat.data as Map<String, Any?>
                // A missing or wrongly typed "collegas" entry becomes an empty list. Sorting
                // ignores case, so "anna" comes before "Bram", and a null name sorts as the text
                // "null".
                @Suppress("UNCHECKED_CAST")
                collegas.value = ((data["collegas"] as? List<Map<String, Any?>>).orEmpty())
                    .sortedBy { it["naam"].toString().lowercase() }
                // A missing or non-text number becomes empty, which hides the warehouse row below.
                magazijnTelefoon.value = data["magazijnTelefoon"] as? String ?: ""
                bezig.value = false
            }
            .addOnFailureListener {
                // The busy flag is cleared in both listeners so the refresh button is enabled
                // again after either outcome.
                bezig.value = false
                fout.value = "Collega’s konden niet worden opgehaald. Controleer je verbinding of log opnieuw in."
            }
    }

    LaunchedEffect(toegang.uid) { laden() }

    LazyColumn(
        modifier = modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            TextButton(onClick = terug) {
                Text("Terug")
            }
            Text("Wie zijn mijn collega’s?", style = MaterialTheme.typography.headlineSmall)
            Text("Bel een collega of voeg het zakelijke nummer toe aan je contacten. Controleer en bevestig het contact daarna in je contacten-app.")
            OutlinedTextField(
                value = zoekterm.value,
                onValueChange = { zoekterm.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Zoek collega") },
                singleLine = true,
            )
            // Disabled while a call is running so refreshes cannot overlap.
            Button(onClick = { laden() }, enabled = !bezig.value) { Text(if (bezig.value) "Ophalen…" else "Vernieuwen") }
            fout.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        // Het magazijn staat bovenaan zodra er een magazijnnummer bekend is
        val weergave = buildList {
            // The warehouse row is filtered like the others, so searching "mag" keeps it. An empty
            // or blank search term matches every row, because contains("") is true.
            if (magazijnTelefoon.value.isNotBlank()) {
                add(mapOf("uid" to "magazijn-contact", "naam" to "Magazijn", "telefoon" to magazijnTelefoon.value, "rol" to "magazijn"))
            }
            addAll(collegas.value)
        }.filter { it["naam"].toString().contains(zoekterm.value.trim(), ignoreCase = true) }
        // The empty message appears only when nothing is loading and there is no error, so it
        // never shows next to the error or during a fetch.
        if (!bezig.value && fout.value == null && weergave.isEmpty()) {
            item { Text("Geen collega’s gevonden.") }
        }
        // Lazy list keys must be unique, so the warehouse row uses a fixed uid that differs from
        // the colleagues' uids.
        items(weergave, key = { it["uid"].toString() }) { collega ->
            val naam = collega["naam"]?.toString() ?: "Collega"
            val telefoon = collega["telefoon"] as? String ?: ""
            // Spaces, parentheses and hyphens are removed before the check. For example, "06-1234
            // 5678" becomes "0612345678", which has 10 digits and passes the 7 to 15 digit rule.
            val nummerZonderLeestekens = telefoon.replace(Regex("[ ()-]"), "")
            val geldigNummer = nummerZonderLeestekens.matches(Regex("\\+?[0-9]{7,15}"))
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(naam + if (collega["uid"] == toegang.uid) " (jij)" else "", style = MaterialTheme.typography.titleMedium)
                    // Any role not listed here, including a missing one, is shown as an ordinary
                    // employee.
                    Text(when (collega["rol"]) { "werkplaats" -> "Werkplaats"; "magazijn" -> "Magazijn"; "management" -> "Management"; else -> "Medewerker" })
                    BelKnop(naam, telefoon)
                    OutlinedButton(
                        enabled = geldigNummer,
                        onClick = {
                            try {
                                // The insert intent only opens the contacts app's form with the
                                // fields prefilled; the contact is stored only after the user
                                // confirms it there.
                                context.startActivity(Intent(Intent.ACTION_INSERT).apply {
                                    type = ContactsContract.Contacts.CONTENT_TYPE
                                    putExtra(ContactsContract.Intents.Insert.NAME, naam)
                                    putExtra(ContactsContract.Intents.Insert.PHONE, nummerZonderLeestekens)
                                    putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                                    putExtra(ContactsContract.Intents.Insert.COMPANY, "Demobedrijf")
                                })
                            } catch (_: ActivityNotFoundException) {
                                // When no app handles the insert intent, the cleaned number is
                                // still shown so the user can copy it.
                                Toast.makeText(context, "Geen contacten-app beschikbaar. Nummer: $nummerZonderLeestekens", Toast.LENGTH_LONG).show()
                            }
                        },
                    ) { Text("Opslaan in contacten") }
                }
            }
        }
    }
}
