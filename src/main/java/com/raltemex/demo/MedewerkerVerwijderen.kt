/*
 * Shows a dialog that loads staff profiles from the "materieelBeheer" callable function and lets
 * the user revoke one through a second confirmation dialog. Both requests go to that one callable
 * and differ only in the "actie" value. The list dialog and the confirmation dialog share three
 * pieces of state. bezig disables their buttons and blocks dismissal while a call runs, fout holds
 * the error text that both show, and teVerwijderen chooses which profile is being confirmed. The
 * list loads once on entry, then the user picks a profile and confirms, and on success that
 * profile is dropped locally.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException

@Composable
fun MedewerkerVerwijderen(sluiten: () -> Unit) {
    val functies: FirebaseFunctions = remember { KlantFirebase.functies }
    var medewerkers by remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    var bezig by remember { mutableStateOf(true) }
    var fout by remember { mutableStateOf<String?>(null) }
    // A non-null profile opens the confirmation dialog below, and setting it back to null closes
    // that dialog again.
    var teVerwijderen by remember { mutableStateOf<Map<String, Any?>?>(null) }

    // Reads the response as a map whose "gebruikers" entry is a list of profile maps; each profile
    // is later read for "naam" and "uid".
    fun laad() {
        bezig = true
        // Clearing fout before the call hides both the old error and the retry button while
        // loading.
        fout = null
        functies.getHttpsCallable("materieelBeheer")
            .call(mapOf("actie" to "contacten"))
            .addOnSuccessListener {
                @Suppress("UNCHECKED_CAST")
                medewerkers = (it.data as Map<String, Any?>)["gebruikers"] as List<Map<String, Any?>>
                bezig = false
            }
            .addOnFailureListener {
                bezig = false
                fout = "Medewerkers ophalen is mislukt. Probeer opnieuw."
            }
    }

    // The Unit key makes the load run once when the dialog first appears, not on every
    // recomposition; retries call laad directly.
    LaunchedEffect(Unit) { laad() }

    // While bezig is true, outside taps and the Sluiten button do nothing, so the dialog cannot
    // close during a call.
    AlertDialog(
        onDismissRequest = { if (!bezig) sluiten() },
        confirmButton = {
            TextButton(onClick = sluiten, enabled = !bezig) { Text("Sluiten") }
        },
        title = { Text("Medewerker verwijderen") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxWidth().heightIn(max = 430.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text("Kies de medewerker van wie je de toegang wilt intrekken. De uitgiftegeschiedenis blijft bewaard.")
                if (bezig) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                medewerkers.forEach { profiel ->
                    OutlinedButton(
                        onClick = { teVerwijderen = profiel; fout = null },
                        enabled = !bezig,
                    ) { Text("Verwijderen: ${profiel["naam"]}") }
                }
                // The empty message appears only after a load succeeded with no entries, never
                // during loading or next to an error.
                if (!bezig && medewerkers.isEmpty() && fout == null) {
                    Text("Geen medewerkers om te verwijderen.")
                }
                fout?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // fout also holds delete errors, so a failed delete shows this retry too and
                // reloads the list from the server.
                if (!bezig && fout != null) {
                    TextButton(onClick = { laad() }) { Text("Opnieuw proberen") }
                }
            }
        },
    )

    // This dialog is drawn over the list dialog for as long as a profile is selected.
    teVerwijderen?.let { profiel ->
        AlertDialog(
            onDismissRequest = { if (!bezig) teVerwijderen = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        bezig = true
                        fout = null
                        functies.getHttpsCallable("materieelBeheer").call(
                            mapOf("actie" to "medewerkerVerwijderen", "gebruikerUid" to profiel["uid"]),
                        ).addOnSuccessListener {
                            // Removes the profile by uid instead of reloading, e.g. profiles with
                            // uids a, b and c become a and c after b is deleted, and then the list
                            // dialog shows again.
                            medewerkers = medewerkers.filterNot { medewerker -> medewerker["uid"] == profiel["uid"] }
                            teVerwijderen = null
                            bezig = false
                        }.addOnFailureListener { error ->
                            bezig = false
                            // A FAILED_PRECONDITION error shows its own message. Any other failure
                            // leaves the outcome unknown, so the user is told to reload before
                            // trying again, and the dialog stays open.
                            fout = if ((error as? FirebaseFunctionsException)?.code ==
                                FirebaseFunctionsException.Code.FAILED_PRECONDITION
                            ) {
                                error.message
                            } else {
                                "Geen bevestiging ontvangen. Haal de lijst opnieuw op voordat je nogmaals probeert."
                            }
                        }
                    },
                    enabled = !bezig,
                ) {
                    Text(
                        if (bezig) "Verwijderen…" else "Medewerker verwijderen",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { teVerwijderen = null; fout = null },
                    enabled = !bezig,
                ) { Text("Annuleren") }
            },
            title = { Text("${profiel["naam"]} verwijderen?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Deze medewerker verdwijnt uit de lijst en kan niet meer inloggen. Machines op naam moeten eerst retour worden gemeld. Eerdere registraties blijven bewaard.")
                    // This is the same fout that the list dialog underneath also shows.
                    fout?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
        )
    }
}
