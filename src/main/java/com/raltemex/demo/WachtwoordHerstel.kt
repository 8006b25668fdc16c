/*
 * A Compose dialog in which a user requests a Firebase password-reset email, with the address
 * field pre-filled from a supplied value. Remembered local state moves the dialog through three
 * phases: editing, busy while the request runs, then either the sent confirmation or an error
 * line. The success and failure callbacks write that state, and recomposition swaps the field, the
 * message and the buttons to match.
 */
package com.raltemex.demo

import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuthException

@Composable
fun WachtwoordHerstelDialoog(
    startEmail: String,
    sluiten: () -> Unit
) {
    // The field starts from startEmail only on the first composition, and remember keeps the
    // user's edits, so a later change to startEmail does not reset the field.
    var email by remember { mutableStateOf(startEmail) }
    // The busy flag stays true from the click until a callback runs. While it is set, the field,
    // both buttons and outside dismissal are disabled, so the dialog cannot close mid-request.
    var bezig by remember { mutableStateOf(false) }
    // Nothing here sets this back to false. Once true, it hides the field and the confirm button
    // and relabels the dismiss button.
    var verzonden by remember { mutableStateOf(false) }
    // An empty string means no error. Any other text is shown in the error colour below the
    // message.
    var fout by remember { mutableStateOf("") }
    // The controller can be null, which is why the click handler hides the keyboard through a safe
    // call.
    val controller = LocalSoftwareKeyboardController.current
    AlertDialog(
        onDismissRequest = { if (!bezig) sluiten() },
        title = { Text("Wachtwoord herstellen") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "Via de herstelmail kies je zelf een nieuw wachtwoord. " +
                        "Je uren, certificaten en machinegegevens blijven behouden."
                )
                if (!verzonden) {
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it.take(254) },
                        label = { Text("E-mailadres") },
                        enabled = !bezig,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    Text(
                        "Als er een account bij dit e-mailadres hoort, ontvang je een herstelmail. " +
                            "Kijk ook in je ongewenste mail."
                    )
                }
                if (fout.isNotEmpty()) {
                    Text(fout, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = sluiten, enabled = !bezig) {
                Text(if (verzonden) "Terug naar inloggen" else "Annuleren")
            }
        },
        confirmButton = {
            if (!verzonden) {
                // Both the validation and the request use the trimmed text, so leading or trailing
                // spaces do not block the button, while the field still shows them.
                Button(
                    enabled = !bezig && (Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()),
                    onClick = {
                        controller?.hide()
                        bezig = true
                        fout = ""
                        val auth = KlantFirebase.auth
                        auth.setLanguageCode("nl")
                        auth.sendPasswordResetEmail(email.trim())
                            .addOnSuccessListener {
                                // Both callbacks clear the busy flag first, so the controls are
                                // usable again whatever the outcome.
                                bezig = false
                                verzonden = true
                            }
                            .addOnFailureListener { e ->
                                bezig = false
                                // Only a FirebaseAuthException carries an errorCode. Any other
                                // exception yields a null code, which matches none of the code
                                // branches.
                                val code = (e as? FirebaseAuthException)?.errorCode
                                // Branches are tested in order: account codes first, then network,
                                // rate limiting, invalid email, and finally the generic message.
                                when {
                                    // Unknown or disabled accounts get the same neutral confirmation
                                    code in listOf("ERROR_USER_NOT_FOUND", "ERROR_USER_DISABLED") -> {
                                        // No error text is set, so this case shows exactly the
                                        // same view as a real success.
                                        verzonden = true
                                    }
                                    // Network and rate-limit failures are matched by exception
                                    // type rather than error code.
                                    e is FirebaseNetworkException ->
                                        fout = "Geen verbinding. Controleer je internet en probeer opnieuw."
                                    e is FirebaseTooManyRequestsException ->
                                        fout = "Te veel verzoeken. Wacht even voordat je opnieuw probeert."
                                    code == "ERROR_INVALID_EMAIL" ->
                                        fout = "Vul een geldig e-mailadres in."
                                    else ->
                                        fout = "De herstelmail kon niet worden aangevraagd. Probeer later opnieuw."
                                }
                            }
                    }
                ) { Text(if (bezig) "Aanvragen…" else "Herstelmail aanvragen") }
            }
        },
        modifier = Modifier.imePadding()
    )
}
