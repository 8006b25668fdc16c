/*
 * Takes a workshop photo with the camera, shrinks it to a small JPEG and sends it with a short
 * description through a callable function. WerkplaatsFotoKnop owns the state: the button checks
 * camera permission, openCamera creates a cache file and starts the camera, and the camera result
 * is shrunk by verkleinWerkplaatsFoto on a worker thread. The bytes that come back open a dialog
 * where the user writes the description, sends, or cancels through annuleer. The file path,
 * version and report id are set before the camera starts, because the camera callback and the send
 * read them later.
 */
package com.raltemex.demo

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import kotlin.math.max

/**
 * Returns JPEG bytes of at most maxBytes, upright and no larger than 1280 px on the long side. It
 * first decodes at a reduced sample size, then applies the EXIF orientation, then scales, and
 * finally lowers quality or size until the output fits. A file it cannot decode throws, so callers
 * wrap it in runCatching.
 */
fun verkleinWerkplaatsFoto(file: File, maxBytes: Int = 256 * 1024): ByteArray {
    // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
    // loaded, so a large camera file costs no memory here.
    val opties = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, opties)
    // A file that is not a readable image leaves the bounds at zero or below, and require then
    // throws IllegalArgumentException.
    require(opties.outWidth > 0 && opties.outHeight > 0) { "De foto kon niet worden gelezen." }
    var sample = 1
    // Doubles the sample until the long side fits within 2560 px. Example: for 4000×3000, 4000/1
    // is above 2560, so sample becomes 2; 4000/2 = 2000 stops the loop, and the bitmap decodes at
    // about 2000×1500.
    while (max(opties.outWidth, opties.outHeight) / sample > 2560) sample = sample shl 1
    var bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
        ?: error("Foto ontbreekt.")
    // A missing or unreadable EXIF block counts as normal orientation, so the photo is then used
    // as decoded.
    val oriëntatie = runCatching {
        ExifInterface(file.path)
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    val matrix = Matrix()
    when (oriëntatie) {
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
        // TRANSPOSE and TRANSVERSE are a rotation followed by a horizontal mirror. postScale
        // applies the mirror after the rotation, while setRotate and setScale replace the whole
        // matrix.
        ExifInterface.ORIENTATION_TRANSPOSE -> {
            matrix.setRotate(90f)
            matrix.postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_TRANSVERSE -> {
            matrix.setRotate(270f)
            matrix.postScale(-1f, 1f)
        }
    }
    // An identity matrix means there is nothing to turn, so no copy is made.
    if (!matrix.isIdentity) {
        val gedraaid = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        // createBitmap can return the source itself. Recycling only when a new object came back
        // keeps the bitmap that is still in use.
        if (gedraaid != bitmap) bitmap.recycle()
        bitmap = gedraaid
    }
    // Scaling only ever shrinks. Example: long side 2000 gives 1280/2000 = 0.64, so 2000×1500
    // becomes 1280×960. A side of 1280 or less keeps factor 1.0.
    val schaal = minOf(1.0, 1280.0 / max(bitmap.width, bitmap.height))
    var geschaald = Bitmap.createScaledBitmap(
        bitmap,
        max(1, (bitmap.width * schaal).toInt()),
        max(1, (bitmap.height * schaal).toInt()),
        true,
    )
    // Same reason as the rotation step: createScaledBitmap returns the source when the size does
    // not change.
    if (geschaald != bitmap) bitmap.recycle()
    bitmap = geschaald
    // Eerst de JPEG-kwaliteit verlagen; lukt dat niet, dan de foto verder verkleinen.
    var kwaliteit = 85
    // Each pass compresses the current bitmap from scratch, and the loop only exits by returning
    // bytes that fit.
    while (true) {
        val buffer = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, kwaliteit, buffer)
        val bytes = buffer.toByteArray()
        if (bytes.size <= maxBytes) {
            bitmap.recycle()
            return bytes
        }
        // Qualities tried are 85, 75, 65, 55 and 45. When 45 still does not fit, the bitmap
        // shrinks to three quarters, for example 1280×960 to 960×720, and the series starts again
        // at 75.
        if (kwaliteit > 45) {
            kwaliteit -= 10
        } else {
            geschaald = Bitmap.createScaledBitmap(
                bitmap,
                max(1, bitmap.width * 3 / 4),
                max(1, bitmap.height * 3 / 4),
                true,
            )
            bitmap.recycle()
            bitmap = geschaald
            kwaliteit = 75
        }
    }
}

/**
 * Button that starts the photo flow for the item with this id. While a processed photo is pending
 * it shows the report dialog, and it calls opgeslagen once the server has accepted the report.
 */
@Composable
fun WerkplaatsFotoKnop(id: String, naam: String, versie: Long, opgeslagen: () -> Unit) {
    val context = LocalContext.current
    // fotoPad, fotoVersie and meldingId use rememberSaveable because they must still hold their
    // values when the camera result comes back after the activity is recreated. All state is keyed
    // by id, so a different item starts fresh.
    var fotoPad by rememberSaveable(id) { mutableStateOf<String?>(null) }
    var fotoVersie by rememberSaveable(id) { mutableStateOf(versie) }
    var meldingId by rememberSaveable(id) { mutableStateOf(UUID.randomUUID().toString()) }
    // The photo bytes and the text use plain remember and are lost if the activity is recreated.
    var fotoBytes by remember(id) { mutableStateOf<ByteArray?>(null) }
    var omschrijving by remember(id) { mutableStateOf("") }
    var bezig by remember(id) { mutableStateOf(false) }
    var fout by remember(id) { mutableStateOf<String?>(null) }
    // Removes focus and hides the keyboard. Both are passed in because the dialog has its own
    // focus manager and keyboard controller.
    fun sluit(focus: FocusManager, keyboard: SoftwareKeyboardController?) {
        focus.clearFocus()
        keyboard?.hide()
    }
    // The camera writes into the file created by openCamera. The file is deleted on both success
    // and failure, so the cache directory does not keep raw photos.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { gelukt ->
        val bestand = fotoPad?.let(::File)
        if (gelukt && bestand != null) {
            bezig = true
            // Decoding and compressing run off the main thread. The result is posted back to the
            // main looper because Compose state should be changed there.
            Thread {
                val resultaat = runCatching { verkleinWerkplaatsFoto(bestand) }
                bestand.delete()
                Handler(Looper.getMainLooper()).post {
                    resultaat.onSuccess { fotoBytes = it }
                    if (resultaat.isFailure) fout = "De foto kon niet worden verwerkt. Maak een nieuwe foto."
                    bezig = false
                }
            }.start()
        } else {
            // If the camera was cancelled or failed, the empty or partial temp file is removed.
            bestand?.delete()
            bezig = false
        }
    }
    // When access is granted right away, the camera opens with the same setup as a direct tap.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { toegestaan ->
        if (toegestaan) openCamera(context, versie, cameraLauncher, { fotoPad = it }, { fotoVersie = it }, { meldingId = it }, { fout = it })
        else fout = "Cameratoegang is nodig om een foto te maken."
    }
    // Disabled while processing or while a photo waits in the dialog, so only one report is in
    // progress at a time.
    Button(
        onClick = {
            val toegestaan = ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED
            if (toegestaan) openCamera(context, versie, cameraLauncher, { fotoPad = it }, { fotoVersie = it }, { meldingId = it }, { fout = it })
            else permissionLauncher.launch(android.Manifest.permission.CAMERA)
        },
        enabled = !bezig && fotoBytes == null,
    ) {
        Text(if (bezig) "Foto verwerken…" else "Bijzonderheid met foto melden")
    }
    fout?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    fotoBytes?.let { bytes ->
        val bitmap = remember(bytes) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
        // The dialog exists only while fotoBytes is set. Clearing it, after a send, a cancel or a
        // dismiss, closes the dialog.
        Dialog(
            onDismissRequest = {
                if (!bezig) {
                    // A dismiss is ignored while a send is running, so the request cannot lose its
                    // dialog midway.
                    fotoBytes = null
                    omschrijving = ""
                    fout = null
                }
            },
            properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
        ) {
            val focus = LocalFocusManager.current
            val keyboard = LocalSoftwareKeyboardController.current
            // True while the on-screen keyboard takes space. The layout then drops the photo and
            // the notice, and shows a button to close the keyboard.
            val tekstInvoer = WindowInsets.ime.getBottom(LocalDensity.current) > 0
            // Insets and IME padding keep the box inside the visible area, and maxHeight caps the
            // Surface to that space.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .imePadding()
                    .padding(12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Surface(
                    modifier = Modifier
                        .widthIn(max = 640.dp)
                        .fillMaxWidth()
                        .heightIn(max = maxHeight),
                    shape = MaterialTheme.shapes.extraLarge,
                    tonalElevation = 6.dp,
                ) {
                    Column(
                        modifier = Modifier.padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text("Bijzonderheid melden", style = MaterialTheme.typography.headlineSmall)
                        // weight with fill false lets this middle part shrink and scroll, so the
                        // title and the buttons below stay on screen.
                        Column(
                            modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Text("$id · $naam")
                            if (!tekstInvoer) bitmap?.let {
                                Image(
                                    bitmap = it,
                                    contentDescription = "Foto van bijzonderheid",
                                    modifier = Modifier.fillMaxWidth().heightIn(max = 210.dp),
                                )
                            }
                            // An edit that would make the text longer than 1000 characters is
                            // rejected as a whole, including a paste that goes over the limit.
                            OutlinedTextField(
                                value = omschrijving,
                                onValueChange = { if (it.length <= 1000) omschrijving = it },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !bezig,
                                label = { Text("Omschrijving") },
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                                keyboardActions = KeyboardActions(onDone = { sluit(focus, keyboard) }),
                                maxLines = 4,
                                minLines = 2,
                            )
                            if (!tekstInvoer) Text("De foto en omschrijving worden zichtbaar voor het magazijn en de werkplaats.")
                            fout?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                            if (bezig) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                        if (tekstInvoer) TextButton(
                            onClick = { sluit(focus, keyboard) },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Toetsenbord sluiten") }
                        // Sends the photo as a single-line Base64 string, together with the
                        // version captured when the camera opened and the report id. Sending is
                        // allowed only with a non-blank description.
                        Button(
                            onClick = {
                                sluit(focus, keyboard)
                                bezig = true
                                fout = null
                                KlantFirebase.functies
                                    .getHttpsCallable("materieelBeheer")
                                    .call(
                                        mapOf(
                                            "actie" to "werkplaatsFoto",
                                            "id" to id,
                                            "versie" to fotoVersie,
                                            "meldingId" to meldingId,
                                            "tekst" to omschrijving.trim(),
                                            "foto" to Base64.encodeToString(bytes, Base64.NO_WRAP),
                                        ),
                                    )
                                    .addOnSuccessListener {
                                        // On success the dialog closes and the caller is told.
                                        bezig = false
                                        fotoBytes = null
                                        omschrijving = ""
                                        opgeslagen()
                                    }
                                    .addOnFailureListener {
                                        // On failure the photo, the text and meldingId stay as
                                        // they are, so resending repeats the same report id.
                                        bezig = false
                                        fout = "Foto niet bevestigd. Vernieuw het overzicht als de werkplaatsregistratie is gewijzigd. Je kunt deze melding opnieuw versturen."
                                    }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !bezig && omschrijving.isNotBlank(),
                        ) { Text(if (bezig) "Versturen…" else "Foto en melding versturen") }
                        // Cancel is blocked during a send for the same reason as the dismiss.
                        TextButton(
                            onClick = {
                                annuleer(focus, keyboard, { fotoBytes = null }, { omschrijving = "" }, { fout = null })
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !bezig,
                        ) { Text("Annuleren") }
                    }
                }
            }
        }
    }
}

/**
 * Prepares a unique temp file and records its path, the current version, a new report id and a
 * cleared error before launching. The callback relies on these values being set first. Any
 * exception along the way becomes a user-facing error.
 */
private fun openCamera(context: Context, versie: Long, launcher: ManagedActivityResultLauncher<Uri, Boolean>, zetPad: (String) -> Unit, zetVersie: (Long) -> Unit, zetMelding: (String) -> Unit, zetFout: (String?) -> Unit) {
    try {
        val map = File(context.cacheDir, "werkplaats-fotos")
        map.mkdirs()
        // createTempFile gives every photo its own name inside the cache subfolder.
        val bestand = File.createTempFile("machine-", ".jpg", map)
        zetPad(bestand.path)
        zetVersie(versie)
        zetMelding(UUID.randomUUID().toString())
        zetFout(null)
        // FileProvider requires a provider registered under exactly this authority, with a path
        // that covers the werkplaats-fotos cache folder.
        launcher.launch(FileProvider.getUriForFile(context, "${context.packageName}.werkplaatsfoto", bestand))
    } catch (e: Exception) {
        zetFout("De camera kon niet worden geopend. Controleer de cameratoegang.")
    }
}

/**
 * Resets the dialog state to close it, doing the same focus and keyboard cleanup as sluit first.
 */
private fun annuleer(
    focus: FocusManager,
    keyboard: SoftwareKeyboardController?,
    zetFoto: (ByteArray?) -> Unit,
    zetOmschrijving: (String) -> Unit,
    zetFout: (String?) -> Unit,
) {
    focus.clearFocus()
    keyboard?.hide()
    zetFoto(null)
    zetOmschrijving("")
    zetFout(null)
}
