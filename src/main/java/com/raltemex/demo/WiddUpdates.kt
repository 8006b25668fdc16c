/*
 * Checks whether a newer Widd build exists and offers to download it. WiddUpdateKnop bumps a
 * request counter, which keys a LaunchedEffect; the effect runs on first composition (counter 0)
 * and after each click. It calls nieuwsteWidd on the IO dispatcher, which fetches a small JSON
 * file over HTTPS and passes the text to leesWiddVersie for validation. A version code above this
 * build's sets update and shows a dialog that opens WIDD_DOWNLOAD. Other outcomes only show a
 * message after a click, so the automatic check stays silent.
 */
package com.raltemex.demo

import android.content.Intent
import android.net.Uri

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import java.io.ByteArrayOutputStream
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

private const val WIDD_PACKAGE = "com.raltemex.widd"
private const val WIDD_VERSIE_URL =
    "https://updates.example/app/versie.json"
const val WIDD_DOWNLOAD =
    "https://updates.example/app/Widd.apk"
/**
 * One cap for both the streamed response body and the text being parsed.
 */
private const val MAX_VERSIE_BYTES = 4096

fun leesWiddVersie(tekst: String): WiddVersie {
    // Counts UTF-8 bytes rather than characters, so a 4097-byte string throws
    // IllegalArgumentException before any parsing.
    require(tekst.toByteArray().size <= MAX_VERSIE_BYTES)
    val json = JSONObject(tekst)
    // The file must echo schema 1, the expected package and the exact download URL. Because of
    // this, the link the dialog opens always comes from the constant, never from the server.
    require(
        json.getInt("schemaVersie") == 1 &&
            json.getString("packageName") == WIDD_PACKAGE &&
            json.getString("downloadUrl") == WIDD_DOWNLOAD,
    )
    val code = json.getInt("versionCode")
    val naam = json.getString("versionName")
    // For example, versionCode 0 or an empty or 41-character name is rejected.
    require(code > 0 && naam.length in 1..40)
    return WiddVersie(code, naam)
}

private fun nieuwsteWidd(): WiddVersie {
    val verbinding = (URL(WIDD_VERSIE_URL).openConnection() as HttpsURLConnection).apply {
        connectTimeout = 10_000
        readTimeout = 10_000
        // Redirects are not followed, so a 3xx response fails the HTTP_OK check below.
        instanceFollowRedirects = false
    }
    return try {
        check(verbinding.responseCode == HttpsURLConnection.HTTP_OK)
        val uitvoer = ByteArrayOutputStream()
        verbinding.inputStream.use { invoer ->
            val buffer = ByteArray(1024)
            while (true) {
                val aantal = invoer.read(buffer)
                if (aantal < 0) break
                // Checked before writing, so the buffer never grows past the cap; a 4097-byte body
                // throws IllegalStateException.
                check(uitvoer.size() + aantal <= MAX_VERSIE_BYTES)
                uitvoer.write(buffer, 0, aantal)
            }
        }
        leesWiddVersie(uitvoer.toByteArray().toString(Charsets.UTF_8))
    } finally {
        // Runs on success and whenever a check or the parser throws.
        verbinding.disconnect()
    }
}

@Composable
fun WiddUpdateKnop() {
    val context = LocalContext.current
    var aanvraag by remember { mutableIntStateOf(0) }
    var bezig by remember { mutableStateOf(false) }
    var melding by remember { mutableStateOf<String?>(null) }
    var update by remember { mutableStateOf<WiddVersie?>(null) }

    // Cancels and restarts whenever aanvraag changes.
    LaunchedEffect(aanvraag) {
        bezig = true
        try {
            val nieuwste = withContext(Dispatchers.IO) { nieuwsteWidd() }
            // 101 is the version code of this build
            if (nieuwste.code > 101) update = nieuwste
            else if (aanvraag > 0) melding = "U gebruikt de nieuwste versie van Widd."
        } catch (_: Exception) {
            // A counter of 0 means the automatic check, so its failures are not reported.
            if (aanvraag > 0)
                melding = "Updates konden niet worden gecontroleerd. Probeer later opnieuw."
        } finally {
            bezig = false
        }
    }

    // Disabled while a check runs, so a click cannot cancel and restart it midway.
    TextButton(onClick = { aanvraag += 1 }, enabled = !bezig) {
        Text(if (bezig) "Updates controleren…" else "Widd 1.1 · " +
            "Controleer updates")
    }

    // The dialog stays visible while update is non-null; every exit path clears it.
    update?.let { nieuw ->
        AlertDialog(
            onDismissRequest = { update = null },
            title = { Text("Update beschikbaar") },
            text = {
                Text(
                    "Versie ${nieuw.naam} is beschikbaar. " +
                        "Download de update en bevestig de installatie zelf op uw toestel. " +
                        "Uw bedrijfskeuze en account blijven bij een normale update behouden.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    update = null
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(WIDD_DOWNLOAD)),
                    )
                }) { Text("Widd downloaden") }
            },
            dismissButton = { TextButton(onClick = { update = null }) { Text("Niet nu") } },
        )
    }

    // Set only after a manual check; clearing it closes the dialog.
    melding?.let { bericht ->
        AlertDialog(
            onDismissRequest = { melding = null },
            title = { Text("Updates") },
            text = { Text(bericht) },
            confirmButton = { TextButton(onClick = { melding = null }) { Text("Sluiten") } },
        )
    }
}
