/*
 * Provides two Compose pieces for phone numbers: a call button that opens the dialer for a valid
 * number, and a dialog that loads, edits and saves the phone numbers of the warehouse and of users
 * through the callable function "materieelBeheer". The dialog first requests the "contacten"
 * action, then keeps the users, the selected entry and the edited number in Compose state. Saving
 * sends the selected id and trimmed number, and on success updates the local copies. A shared busy
 * flag disables every control and blocks closing while any request is running.
 */
package com.raltemex.demo

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException

/**
 * Toont het telefoonnummer en een knop die de kiezer opent; de knop is alleen actief
 * als het nummer (zonder spaties, haakjes en streepjes) 7 tot 15 cijfers heeft.
 */
@Composable
fun BelKnop(naam: String, telefoon: String) {
    val context = LocalContext.current
    // Strips spaces, parentheses and hyphens only, so "(06) 123-45 67" becomes "061234567" (9
    // digits, valid), while a number containing dots still fails the check below.
    val genormaliseerd = telefoon.replace(Regex("[ ()-]"), "")
    val geldig = genormaliseerd.matches(Regex("\\+?[0-9]{7,15}"))
    if (telefoon.isNotBlank()) Text("Telefoon: $telefoon")
    // Keyed on the context and the normalized number, so the click handler is rebuilt whenever the
    // number changes and never dials an older value.
    val openDialer = remember(context, genormaliseerd) {
        {
            try {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to start the call.
                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", genormaliseerd, null)))
            } catch (_: ActivityNotFoundException) {
                // Reached when no installed app handles the dial intent, so the number is shown in
                // a toast instead.
                Toast.makeText(context, "Geen telefoonapp beschikbaar. Bel $genormaliseerd met je telefoon.", Toast.LENGTH_LONG).show()
            }
        }
    }
    // An invalid number such as "12345" (5 digits) disables the button and changes its label, even
    // though the raw text above is still shown.
    TextButton(onClick = openDialer, enabled = geldig) {
        Text(if (geldig) "Bel $naam" else "Geen telefoonnummer ingesteld")
    }
}

/**
 * Dialoog om het telefoonnummer van het magazijn en van gebruikers te bekijken en te wijzigen.
 */
@Composable fun TelefoonBeheer(sluiten: () -> Unit) {
    val functions = remember { KlantFirebase.functies }
    var gebruikers by remember { mutableStateOf(emptyList<Map<String, Any?>>()) }
    var magazijnTelefoon by remember { mutableStateOf("") }
    // Holds either "magazijn" or a user's uid; this value is sent as gebruikerUid when saving.
    var gekozen by remember { mutableStateOf("magazijn") }
    var nummer by remember { mutableStateOf("") }
    // Starts as true, so the controls are disabled and the dialog cannot be dismissed until the
    // first load has finished.
    var bezig by remember { mutableStateOf(true) }
    // Becomes true only after a successful load, and from then on the editor stays visible even if
    // a later request fails.
    var geladen by remember { mutableStateOf(false) }
    var melding by remember { mutableStateOf<String?>(null) }

    fun laad() {
        bezig = true; melding = null
        functions.getHttpsCallable("materieelBeheer").call(mapOf("actie" to "contacten")).addOnSuccessListener { result ->
            val data = result.data as Map<String, Any?>
            gebruikers = data["gebruikers"] as List<Map<String, Any?>>
            magazijnTelefoon = data["magazijnTelefoon"] as? String ?: ""
            // Every successful load resets the selection to the warehouse, so the field always
            // starts with the warehouse number.
            nummer = magazijnTelefoon; gekozen = "magazijn"; bezig = false; geladen = true
        }.addOnFailureListener {
            bezig = false
            // A failed load leaves geladen false, which makes the retry button appear below.
            melding = "Telefoonnummers ophalen is mislukt. Controleer je verbinding."
        }
    }

    // Runs once when the dialog enters composition; later loads only happen through the retry
    // button.
    LaunchedEffect(Unit) { laad() }

    // Zolang er geladen of opgeslagen wordt, blijft de dialoog open.
    val sluitDialoog = remember(sluiten) { { if (!bezig) sluiten() } }

    // Back presses and taps outside go through sluitDialoog, so they are ignored while a request
    // is running.
    AlertDialog(
        onDismissRequest = sluitDialoog,
        title = {
            Text(stringResource(R.string.phone_directory))
        },
        text = {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 470.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Deze nummers zijn zichtbaar voor collega's bij het machineoverzicht.")
                if (bezig) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (geladen) {
                    // The lambda has no keys but reads the delegated state when it is clicked, so
                    // it always copies the current warehouse number.
                    val selecteerMagazijn = remember {
                        {
                            gekozen = "magazijn"
                            nummer = magazijnTelefoon
                            melding = null
                        }
                    }
                    TextButton(onClick = selecteerMagazijn, enabled = !bezig) {
                        Text(if (gekozen == "magazijn") {
                            "✓ Magazijn"
                        } else {
                            "Magazijn"
                        })
                    }
                    // Users appear in the order the server returned them, each as a selectable
                    // button.
                    gebruikers.forEach { gebruiker ->
                        val selecteerGebruiker = remember(gebruiker) {
                            {
                                gekozen = gebruiker["uid"].toString()
                                // A user with a missing or non-text phone number gets an empty
                                // field.
                                nummer = gebruiker["telefoon"] as? String ?: ""
                                melding = null
                            }
                        }
                        TextButton(onClick = selecteerGebruiker, enabled = !bezig) {
                            Text("${if (gekozen == gebruiker["uid"]) "✓ " else ""}${gebruiker["naam"]}")
                        }
                    }
                    // Finds the display name for the label by looking up the selected uid in the
                    // loaded users.
                    val naam = if (gekozen == "magazijn") "Magazijn" else gebruikers.firstOrNull { it["uid"] == gekozen }?.get("naam").toString()
                    Text("Telefoonnummer van $naam")
                    val wijzigNummer = remember { { waarde: String -> nummer = waarde } }
                    OutlinedTextField(
                        value = nummer,
                        onValueChange = wijzigNummer,
                        enabled = !bezig,
                        label = { Text(stringResource(R.string.phone)) },
                        supportingText = { Text(stringResource(R.string.phone_hint)) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true,
                    )
                } else if (!bezig) {
                    // Shown only when no load has succeeded yet and nothing is running.
                    val probeerOpnieuw = remember(functions) { { laad() } }
                    TextButton(onClick = probeerOpnieuw) { Text(stringResource(R.string.try_again)) }
                }
                melding?.let { Text(it) }
            }
        },
        confirmButton = {
            val opslaan: () -> Unit = remember(functions) {
                {
                    // Setting the busy flag first disables Save and Close, so the selection cannot
                    // change while the request is in flight.
                    bezig = true; melding = null
                    functions.getHttpsCallable("materieelBeheer")
                        .call(mapOf("actie" to "telefoonOpslaan", "gebruikerUid" to gekozen, "telefoon" to nummer.trim()))
                        .addOnSuccessListener {
                            // Updates the local copy with the trimmed value. For example, saving "
                            // 0612345678 " for the selected user stores "0612345678", so switching
                            // back shows the saved number without reloading.
                            if (gekozen == "magazijn") magazijnTelefoon = nummer.trim() else gebruikers = gebruikers.map { user ->
                                if (user["uid"] == gekozen) user + ("telefoon" to nummer.trim()) else user
                            }
                            bezig = false; melding = "Telefoonnummer opgeslagen."
                        }
                        .addOnFailureListener { fout ->
                            bezig = false
                            // A server rejection with INVALID_ARGUMENT is treated as a formatting
                            // problem; any other failure means the outcome is unknown, so the user
                            // is asked to check the number before trying again.
                            val code = (fout as? FirebaseFunctionsException)?.code
                            melding = if (code == FirebaseFunctionsException.Code.INVALID_ARGUMENT) {
                                "Controleer het nummer: gebruik 7 tot 15 cijfers, eventueel met + en spaties."
                            } else {
                                "Geen bevestiging ontvangen. Sluit dit scherm en controleer het opgeslagen nummer voordat je opnieuw probeert."
                            }
                        }
                }
            }
            TextButton(onClick = opslaan, enabled = geladen && !bezig) { Text(if (bezig) "Bezig…" else "Opslaan") }
        },
        dismissButton = { TextButton(onClick = sluiten, enabled = !bezig, content = { Text("Sluiten") }) })
}
