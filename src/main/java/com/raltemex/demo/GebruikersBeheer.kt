/*
 * Shows a dialog in which a user with warehouse access creates an employee account by sending
 * name, email, temporary password and phone to the "maakMedewerker" callable function. It also
 * opens two other dialogs, one for phone login management and one for removing employees. A click
 * sets the in-progress flag, which locks every field and button and blocks dismissal until the
 * success or failure listener clears it. On success the form is hidden and replaced by a
 * confirmation message and a single "Klaar" button that calls sluiten.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.firebase.functions.FirebaseFunctionsException

/**
 * toegang.magazijn gates the create button and both sub-dialogs; sluiten is called by "Klaar", by
 * "Annuleren" and by dismissal when no request is running.
 */
@Composable
fun GebruikersBeheer(
    toegang: AccountToegang,
    sluiten: () -> Unit
) {
    // Name, email and phone use rememberSaveable and survive recreation, while the password below
    // uses plain remember and is not written to saved state.
    var nieuweNaam by rememberSaveable { mutableStateOf("") }
    var nieuwEmailadres by rememberSaveable { mutableStateOf("") }
    var nieuwTelefoonnummer by rememberSaveable { mutableStateOf("") }
    // The removal dialog and the phone dialog (next flag) render only while their flag and
    // toegang.magazijn are both true; their sluiten clears only that flag, so this dialog stays
    // open underneath.
    var toonMedewerkerVerwijderen by remember { mutableStateOf(false) }
    var toonTelefoonBeheer by remember { mutableStateOf(false) }
    var nieuwWachtwoord by remember { mutableStateOf("") }
    // True from the click until one of the listeners runs; while true, inputs and buttons are
    // disabled and dismissal is ignored.
    var accountWordtAangemaakt by remember { mutableStateOf(false) }
    // Null hides the message; each new attempt resets it to null before calling the function.
    var accountMeldingTekst by remember { mutableStateOf<String?>(null) }
    // Nothing in this code sets it back to false, so after success the dialog stays in its
    // finished state until sluiten is called.
    var nieuwAccountIsKlaar by remember { mutableStateOf(false) }

    if (toonMedewerkerVerwijderen && toegang.magazijn) {
        MedewerkerVerwijderen(sluiten = { toonMedewerkerVerwijderen = false })
    }

    if (toonTelefoonBeheer && toegang.magazijn) {
        TelefoonBeheer(sluiten = { toonTelefoonBeheer = false })
    }

    // Back presses and outside taps are ignored while the call is running, so the listeners always
    // have a mounted dialog to update.
    AlertDialog(
        onDismissRequest = {
            if (!accountWordtAangemaakt) sluiten()
        },
        confirmButton = {
            if (nieuwAccountIsKlaar) {
                TextButton(sluiten) { Text("Klaar") }
            } else {
                // Name and email must not be blank and the password must be 12 to 128 characters
                // inclusive, so 11 or 129 characters keep the button disabled. The phone is
                // optional, and the password is not trimmed for the check or for sending.
                val formulierIsGeldig = nieuweNaam.isNotBlank() &&
                    nieuwEmailadres.isNotBlank() &&
                    nieuwWachtwoord.length in 12..128

                // Setting accountWordtAangemaakt first in onClick disables this button on the next
                // recomposition, which stops a second call while one is running.
                TextButton(
                    enabled = toegang.magazijn &&
                        !accountWordtAangemaakt &&
                        formulierIsGeldig,
                    onClick = {
                        accountWordtAangemaakt = true
                        accountMeldingTekst = null

                        val maakMedewerker = KlantFirebase.functies
                            .getHttpsCallable("maakMedewerker")

                        maakMedewerker.call(
                            mapOf(
                                "naam" to nieuweNaam.trim(),
                                "email" to nieuwEmailadres.trim(),
                                "wachtwoord" to nieuwWachtwoord,
                                "telefoon" to nieuwTelefoonnummer.trim()
                            )
                        ).addOnSuccessListener {
                            // Only the password is cleared; the email is still read below to build
                            // the confirmation text.
                            nieuwWachtwoord = ""
                            accountWordtAangemaakt = false
                            nieuwAccountIsKlaar = true
                            accountMeldingTekst =
                                "Het medewerkeraccount voor ${nieuwEmailadres.trim()} is aangemaakt. De medewerker kan nu inloggen."
                        }.addOnFailureListener { fout ->
                            accountWordtAangemaakt = false
                            // A failure that is not a FirebaseFunctionsException gives a null
                            // code, which falls to the else branch.
                            val veiligeFoutcode = (fout as? FirebaseFunctionsException)?.code
                            // Each known server error code maps to a specific message; for example
                            // ALREADY_EXISTS tells the user the email already has an account. The
                            // form stays filled, including the password, so the user can correct a
                            // field and retry.
                            accountMeldingTekst = when (veiligeFoutcode) {
                                FirebaseFunctionsException.Code.PERMISSION_DENIED ->
                                    "Alleen het magazijn mag accounts aanmaken. Controleer je rechten opnieuw."
                                FirebaseFunctionsException.Code.UNAUTHENTICATED ->
                                    "Log opnieuw in en probeer het nogmaals."
                                FirebaseFunctionsException.Code.ALREADY_EXISTS ->
                                    "Dit e-mailadres heeft al een account."
                                FirebaseFunctionsException.Code.INVALID_ARGUMENT ->
                                    "Controleer de naam, het e-mailadres, telefoonnummer en de wachtwoordlengte."
                                FirebaseFunctionsException.Code.NOT_FOUND ->
                                    "Het centrale accountbeheer is nog niet geactiveerd."
                                else ->
                                    "Aanmaken is niet afgerond. Controleer je verbinding en het accountbeheer voordat je opnieuw probeert."
                            }
                        }
                    }
                ) {
                    // The label switches to "Aanmaken…" for as long as the call is running.
                    Text(
                        if (accountWordtAangemaakt) {
                            "Aanmaken…"
                        } else {
                            "Account aanmaken"
                        }
                    )
                }
            }
        },
        dismissButton = {
            if (!nieuwAccountIsKlaar) {
                // Hidden after success, so "Klaar" becomes the only way to close; disabled while
                // the call runs.
                TextButton(
                    onClick = sluiten,
                    enabled = !accountWordtAangemaakt
                ) { Text("Annuleren") }
            }
        },
        title = { Text("Account aanmaken") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .heightIn(max = 430.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Sets only the flag; the phone dialog appears only if toegang.magazijn is also
                // true.
                TextButton(
                    onClick = { toonTelefoonBeheer = true },
                    enabled = !accountWordtAangemaakt
                ) { Text("Telefoon inloggen beheren") }

                // Works the same way as the phone button, opening the removal dialog.
                TextButton(
                    onClick = { toonMedewerkerVerwijderen = true },
                    enabled = !accountWordtAangemaakt
                ) {
                    Text("Toegang atomair stoppen en accounts verwijderen")
                }

                // After success the whole form is hidden and only the buttons above and the
                // message remain.
                if (!nieuwAccountIsKlaar) {
                    Text("Dit account krijgt toegang als medewerker, zonder magazijnrechten.")

                    OutlinedTextField(
                        value = nieuweNaam,
                        onValueChange = { nieuweNaam = it },
                        enabled = !accountWordtAangemaakt,
                        label = { Text("Naam") },
                        singleLine = true
                    )

                    OutlinedTextField(
                        value = nieuwEmailadres,
                        onValueChange = { nieuwEmailadres = it },
                        enabled = !accountWordtAangemaakt,
                        label = { Text("E-mailadres") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email
                        ),
                        singleLine = true
                    )

                    // Trimmed before sending and sent even when empty, since validation does not
                    // check it.
                    OutlinedTextField(
                        value = nieuwTelefoonnummer,
                        onValueChange = { nieuwTelefoonnummer = it },
                        enabled = !accountWordtAangemaakt,
                        label = { Text("Telefoonnummer") },
                        supportingText = {
                            Text("+ betekent rechtstreeks voorop het landnummer.")
                        },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Phone
                        ),
                        singleLine = true
                    )

                    // PasswordVisualTransformation only masks what is shown; the state still holds
                    // the plain text until success clears it.
                    OutlinedTextField(
                        value = nieuwWachtwoord,
                        onValueChange = { nieuwWachtwoord = it },
                        enabled = !accountWordtAangemaakt,
                        label = { Text("Tijdelijk wachtwoord") },
                        supportingText = { Text("Minimaal 12 tekens.") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password
                        ),
                        singleLine = true
                    )
                }

                // Shows the success or failure text below the form; the column scrolls within its
                // 430 dp maximum height.
                accountMeldingTekst?.let { bericht -> Text(bericht) }
            }
        }
    )
}
