/*
 * Holds a signed-in account with refresh and logout callbacks; the access flags derive from uid,
 * busy state and role.
 */
/*
 * Gates the app behind a Firebase email and password sign-in plus a role check in Firestore.
 * rememberAccountToegang listens for auth changes and, for each signed-in user, reads that user's
 * document in "gebruikers" to work out the role, the busy flag and any error. It returns these as
 * an AccountToegang together with refresh and sign-out callbacks. AccountScherm draws one of three
 * states from that value: checking, signed in without access, or the login form. AccountBalk shows
 * the signed-in account and its role.
 */
package com.raltemex.demo

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.Source

data class AccountToegang(
    val email: String?,
    val uid: String?,
    val rol: String?,
    val bezig: Boolean,
    val fout: String?,
    val verversen: () -> Unit,
    val uitloggen: () -> Unit,
) {
    /**
     * Requires a uid, no pending load and one of three roles; a null rol is never in the set.
     */
    val toegelaten get() = uid != null && !bezig && rol in setOf("medewerker", "magazijn", "werkplaats")
    val werkplaats get() = toegelaten && rol == "werkplaats"
    val magazijn get() = toegelaten && rol == "magazijn"
}

@Composable
fun rememberAccountToegang(): AccountToegang {
    // In inspection mode it returns a fixed sample with no-op callbacks, so previews never touch
    // Firebase.
    if (LocalInspectionMode.current) {
        val verversen = remember { {} }
        val uitloggen = remember { {} }
        return AccountToegang("Voorbeeld", "preview", "magazijn", false, null, verversen, uitloggen)
    }
    val auth = remember { KlantFirebase.auth }
    val context = LocalContext.current
    var user by remember { mutableStateOf(auth.currentUser) }
    var rol by remember { mutableStateOf<String?>(null) }
    var fout by remember { mutableStateOf<String?>(null) }
    // bezig starts true, so the spinner shows until the auth listener's first callback, which
    // fires on registration, runs laad.
    var bezig by remember { mutableStateOf(true) }

    // Resets role and error for every new user. With a null user bezig becomes false and nothing
    // is fetched, so AccountScherm falls through to the login form.
    fun laad(gebruiker: FirebaseUser?) {
        user = gebruiker
        rol = null
        fout = null
        bezig = gebruiker != null
        if (gebruiker == null) return
        // Source.SERVER skips the local cache, so an offline read runs the failure branch instead
        // of using a cached role. Both listeners drop results when the signed-in uid has changed
        // since the request, so a late reply for an earlier account cannot overwrite the current
        // state.
        KlantFirebase.database.collection("gebruikers").document(gebruiker.uid).get(Source.SERVER)
            .addOnSuccessListener { doc ->
                if (auth.currentUser?.uid != gebruiker.uid) return@addOnSuccessListener
                // A role counts only if it is one of the three listed values and "actief" is not
                // false; a missing "actief" passes. Example: rol "werkplaats" with no actief gives
                // "werkplaats", while the same rol with actief false gives null and sets the
                // no-access message.
                rol = doc.getString("rol")
                    ?.takeIf { it in setOf("magazijn", "medewerker", "werkplaats") && doc.getBoolean("actief") != false }
                if (rol == null) fout = "Je account heeft nog geen toegang. Neem contact op met het magazijn."
                bezig = false
            }
            .addOnFailureListener {
                if (auth.currentUser?.uid != gebruiker.uid) return@addOnFailureListener
                fout = "Je rechten konden niet worden gecontroleerd. Controleer je internetverbinding en probeer opnieuw."
                bezig = false
            }
    }

    // The listener is tied to the auth instance and removed on disposal. Every sign-in or sign-out
    // re-runs laad, including the one triggered by uitloggen.
    DisposableEffect(auth) {
        val luisteraar = FirebaseAuth.AuthStateListener { laad(it.currentUser) }
        auth.addAuthStateListener(luisteraar)
        onDispose { auth.removeAuthStateListener(luisteraar) }
    }

    // The callbacks are remembered per auth instance, so their identity stays stable across
    // recompositions.
    return AccountToegang(
        email = user?.email,
        uid = user?.uid,
        rol = rol,
        bezig = bezig,
        fout = fout,
        verversen = remember(auth) { { laad(auth.currentUser) } },
        uitloggen = remember(auth) { { auth.signOut() } }
    )
}

@Composable
fun AccountScherm(toegang: AccountToegang, modifier: Modifier = Modifier) {
    val focusmanager = LocalFocusManager.current
    val verbergFocus = remember { FocusRequester() }
    val toetsenbord = LocalSoftwareKeyboardController.current
    // Only the email survives recreation through rememberSaveable; the typed password is lost.
    var email by rememberSaveable { mutableStateOf("") }
    var wachtwoord by remember { mutableStateOf("") }
    var inloggen by remember { mutableStateOf(false) }
    var wachtwoordHerstellen by remember { mutableStateOf(false) }
    var fout by remember { mutableStateOf<String?>(null) }
    // The Column itself is focusable through verbergFocus. Requesting focus on it pulls focus out
    // of the text fields, which together with hiding the keyboard dismisses input.
    Column(modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()).focusRequester(verbergFocus).focusable(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(KlantProfiel.naam, style = MaterialTheme.typography.headlineMedium)
        Text("Inloggen", style = MaterialTheme.typography.titleLarge)
        if (toegang.bezig) {
            CircularProgressIndicator()
            Text("Je account en rechten worden gecontroleerd…")
        } else if (toegang.uid != null) {
            Text(toegang.email ?: "Account")
            Text(toegang.fout ?: "Dit account heeft nog geen toegang.")
            Button(onClick = toegang.verversen) { Text("Opnieuw proberen") }
            TextButton(onClick = toegang.uitloggen) { Text("Uitloggen") }
        } else {
            Text("Gebruik het account dat het magazijn voor je heeft aangemaakt.")
            OutlinedTextField(value = email, onValueChange = { email = it }, modifier = Modifier.fillMaxWidth().bijEnter { focusmanager.moveFocus(FocusDirection.Down) }, enabled = !inloggen, label = { Text("E-mailadres") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next), keyboardActions = KeyboardActions(onNext = { focusmanager.moveFocus(FocusDirection.Down) }), singleLine = true)
            OutlinedTextField(value = wachtwoord, onValueChange = { wachtwoord = it }, modifier = Modifier.fillMaxWidth().bijEnter { verbergFocus.requestFocus(); toetsenbord?.hide() }, enabled = !inloggen, label = { Text("Wachtwoord") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { verbergFocus.requestFocus(); toetsenbord?.hide() }), singleLine = true)
            fout?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The email is trimmed but the password is sent as typed. A success only clears the
            // password; the screen changes because the auth listener runs laad. Network failures
            // get their own message, and every other failure gets the generic one.
            Button(onClick = { verbergFocus.requestFocus(); toetsenbord?.hide(); inloggen = true; fout = null; KlantFirebase.auth.signInWithEmailAndPassword(email.trim(), wachtwoord).addOnSuccessListener { wachtwoord = ""; inloggen = false }.addOnFailureListener { ex -> inloggen = false; fout = if (ex is FirebaseNetworkException) "Geen verbinding. Controleer je internet en probeer opnieuw." else "Inloggen is niet gelukt. Controleer je e-mailadres en wachtwoord." } }, enabled = !inloggen && email.isNotBlank() && wachtwoord.isNotEmpty()) { Text(if (inloggen) "Inloggen…" else "Inloggen") }
            // Clears the password and opens the reset dialog with the email typed so far.
            TextButton(onClick = { wachtwoord = ""; wachtwoordHerstellen = true }, enabled = !inloggen) { Text("Wachtwoord vergeten") }
        }
    }
    if (wachtwoordHerstellen) WachtwoordHerstelDialoog(email) { wachtwoordHerstellen = false }
}

@Composable
fun AccountBalk(toegang: AccountToegang) {
    // magazijn is checked first, so it wins over werkplaats; any other role is shown as
    // Medewerker.
    Text((toegang.email ?: "Account") + " | " + when {
        toegang.magazijn -> "Magazijn"; toegang.werkplaats -> "Werkplaats"; else -> "Medewerker"
    })
    TextButton(onClick = toegang.uitloggen) { Text("Uitloggen") }
    // The push setting appears only for magazijn users, and only when KlantProfiel.aan("push")
    // returns true.
    if (toegang.magazijn && KlantProfiel.aan("push")) MagazijnPushInstelling()
}
