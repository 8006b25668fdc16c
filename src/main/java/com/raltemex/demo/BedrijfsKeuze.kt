/*
 * Gates the rest of the app behind a company code. A code the user submits, or one saved earlier,
 * is sent together with the downloaded registry text to BedrijfsRegister.lees on the IO
 * dispatcher. The company it returns is connected through KlantFirebase and its code is stored in
 * private preferences. A lookup starts only when aanvraag changes, and the LaunchedEffect keyed on
 * it always clears it again when it finishes. Once gekozen is set, the header offers switching and
 * the caller's content fills the remaining height below the company name.
 */
package com.raltemex.demo

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val BEDRIJVEN_URL =
    "https://platform.example/app/bedrijven.json"

/**
 * Returns the registry body as UTF-8 text. Any status other than 200 throws IllegalStateException,
 * and so do redirects, because following them is switched off and a 3xx status comes back as is.
 */
fun haalRegister(): String {
    val verbinding = (URL(BEDRIJVEN_URL).openConnection() as HttpsURLConnection).apply {
        connectTimeout = 12_000
        readTimeout = 12_000
        instanceFollowRedirects = false
    }
    try {
        if (verbinding.responseCode != HttpsURLConnection.HTTP_OK) error("Bedrijvenlijst niet bereikbaar.")
        // The body is capped at 65,536 bytes, and use closes the stream before disconnect runs in
        // finally.
        return verbinding.inputStream.use { it.readBytesBeperkt(65_536).toString(Charsets.UTF_8) }
    } finally {
        verbinding.disconnect()
    }
}

// Leest de stroom tot het einde; meer dan max bytes geeft een fout.
private fun InputStream.readBytesBeperkt(max: Int): ByteArray {
    val uit = ByteArrayOutputStream()
    val buffer = ByteArray(4_096)
    while (true) {
        val lees = read(buffer)
        if (lees < 0) return uit.toByteArray()
        // The limit is checked before writing, so a body of exactly max bytes passes: with max
        // 65,536, sixteen full 4,096-byte reads fill it, and any further non-empty read throws
        // IllegalStateException.
        check(uit.size() + lees <= max)
        uit.write(buffer, 0, lees)
    }
}

@Composable
fun BedrijfsPoort(inhoud: @Composable (Modifier) -> Unit) {
    val context = LocalContext.current
    // The "code" entry holds the last code that resolved and connected, because it is written only
    // after verbind returns and it is removed on switching.
    val prefs = remember { context.getSharedPreferences("widd_bedrijf", Context.MODE_PRIVATE) }
    var gekozen by remember { mutableStateOf(KlantFirebase.bedrijf) }
    var code by remember { mutableStateOf(prefs.getString("code", "") ?: "") }
    // The saved code is requested automatically only when it is non-blank and KlantFirebase has no
    // company yet.
    var aanvraag by remember {
        mutableStateOf(
            code.takeIf { it.isNotBlank() && gekozen == null }.orEmpty(),
        )
    }
    // Starting busy when an automatic request is pending keeps the field and button disabled
    // before the effect has run.
    var bezig by remember { mutableStateOf(aanvraag.isNotBlank()) }
    var fout by remember { mutableStateOf<String?>(null) }
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusRequester = remember { FocusRequester() }

    LaunchedEffect(aanvraag) {
        if (aanvraag.isBlank()) return@LaunchedEffect
        bezig = true
        fout = null
        try {
            // Both the download and the parsing run off the main thread.
            val bedrijf = withContext(Dispatchers.IO) { BedrijfsRegister.lees(haalRegister(), aanvraag) }
            KlantFirebase.verbind(context, bedrijf)
            prefs.edit().putString("code", bedrijf.code).apply()
            gekozen = bedrijf
        } catch (e: Exception) {
            // Only IllegalArgumentException messages reach the user verbatim. Network, status,
            // size-limit and verbind failures all get the generic connection message.
            fout = if (e is IllegalArgumentException) e.message ?: "Controleer de bedrijfscode." else "Uw bedrijf kon niet worden opgehaald. Controleer internet en probeer opnieuw."
        } finally {
            bezig = false
            // Clearing aanvraag lets the same code be submitted again, because setting it to an
            // unchanged value would not restart the effect. The restart caused by this reset
            // returns at the blank check.
            aanvraag = ""
        }
    }

    Column(
        Modifier.fillMaxSize().focusRequester(focusRequester).focusable(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Image(
                painter = painterResource(R.drawable.fox_maker_logo),
                contentDescription = "Demobedrijf",
                modifier = Modifier.size(44.dp),
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Widd", style = MaterialTheme.typography.titleLarge)
                Text("van Demobedrijf", style = MaterialTheme.typography.labelMedium)
            }
            if (gekozen != null) {
                TextButton({
                    // Switching disconnects, forgets the saved code and clears the field and the
                    // error, so the entry form reappears empty.
                    KlantFirebase.verbreek()
                    prefs.edit().remove("code").apply()
                    gekozen = null
                    code = ""
                    fout = null
                }) { Text("Bedrijf wisselen") }
            }
        }

        val bedrijf = gekozen
        if (bedrijf == null) {
            Column(
                Modifier.weight(1f).padding(24.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Welkom bij Widd", style = MaterialTheme.typography.headlineMedium)
                Text("Vul eenmalig de bedrijfscode in die u van uw beheerder krijgt. Daarna meldt u zich aan met uw eigen account.")
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.take(32) },
                    modifier = Modifier.fillMaxWidth().bijEnter { focusRequester.requestFocus(); keyboardController?.hide() },
                    enabled = !bezig,
                    label = { Text("Bedrijfscode") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { focusRequester.requestFocus(); keyboardController?.hide() }),
                    singleLine = true,
                )
                fout?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Copying code into aanvraag is what starts the lookup. The button stays disabled
                // while a request is running or the code is blank.
                Button({ focusRequester.requestFocus(); keyboardController?.hide(); aanvraag = code }, enabled = !bezig && code.isNotBlank()) {
                    Text(if (bezig) "Bedrijf ophalen…" else "Verder naar inloggen")
                }
                if (bezig) CircularProgressIndicator()
                Text("De bedrijfscode is geen wachtwoord. Zonder een geldig account krijgt u geen toegang tot bedrijfsgegevens.")
            }
        } else {
            // Keying on projectId discards all remembered state in the content subtree whenever a
            // company with a different project is chosen.
            key(bedrijf.projectId) {
                // The code "WELINK" gets its own branding instead of the plain company name.
                if (bedrijf.code == "WELINK") WelinkBranding(Modifier.fillMaxWidth().padding(horizontal = 16.dp))
                else Text(bedrijf.naam, Modifier.padding(horizontal = 24.dp), style = MaterialTheme.typography.titleMedium)
                // The company's webUrl is opened by whatever activity handles ACTION_VIEW.
                TextButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(bedrijf.webUrl))) }, Modifier.padding(horizontal = 16.dp)) { Text("Veiligheid en bijdragen") }
                inhoud(Modifier.weight(1f))
            }
        }
        // The update button is drawn at the bottom in both the entry state and the chosen state.
        WiddUpdateKnop()
    }
}
