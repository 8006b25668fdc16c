/*
 * Renders the date-choice controls and the photo-capture control of an inspection form in Jetpack
 * Compose. Dates are kept as strings in an API format, and the button label and every menu entry
 * pass through the same parse-and-reformat helper. The photo control shows any existing Base64
 * image, asks for camera permission if it is missing, and then launches the camera into a fresh
 * URI. It reports the saved URI, or an empty string on removal, through onPhoto keyed by question
 * id, and shows errors below its buttons.
 */
package com.raltemex.demo

import android.Manifest
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat

/**
 * These are list positions: the first option is labelled as today and the second as tomorrow, so
 * callers must put the options in that order.
 */
private const val ActiedatumMenuToday = 0

private const val ActiedatumMenuTomorrow = 1

// Formats a stored date for display; falls back to the raw value when it cannot be parsed.
private fun inspectieActiedatumLabel(
    displayFormat: SimpleDateFormat,
    apiFormat: SimpleDateFormat,
    api: String,
): String {
    // A ParseException and a null parse result (through requireNotNull) both reach getOrElse, so
    // any input that apiFormat cannot read comes back unchanged.
    return runCatching {
        val date = apiFormat.parse(api)
        displayFormat.format(requireNotNull(date))
    }.getOrElse { api }
}

@Composable
private fun RowScope.InspectieActiedatumButtonContent(
    actiedatum: String,
    displayFormat: SimpleDateFormat,
    apiFormat: SimpleDateFormat,
) {
    // A blank actiedatum shows a prompt instead of a date, and the trailing triangle marks the
    // button as a dropdown.
    Text(
        text = if (actiedatum.isBlank()) {
            "Kies een datum  \u25BE"
        } else {
            "${inspectieActiedatumLabel(displayFormat, apiFormat, actiedatum)}  \u25BE"
        },
    )
}

@Composable
private fun ColumnScope.InspectieActiedatumMenuItems(
    options: List<String>,
    onSelected: (String) -> Unit,
    displayFormat: SimpleDateFormat,
    apiFormat: SimpleDateFormat,
    menuExpanded: MutableState<Boolean>,
) {
    // The click lambda is remembered per onSelected and datum, so each item keeps a stable handler
    // across recompositions; it closes the menu before it reports the choice.
    options.forEachIndexed { index, datum ->
        val select = remember(onSelected, datum) {
            { menuExpanded.value = false; onSelected(datum) }
        }
        DropdownMenuItem(
            text = {
                val label = inspectieActiedatumLabel(displayFormat, apiFormat, datum)
                Text(
                    text = when (index) {
                        // For example, index 0 with label X reads "Vandaag · X", index 1 reads
                        // "Morgen · X", and index 2 onward shows the label alone.
                        ActiedatumMenuToday -> "Vandaag \u00B7 $label"
                        ActiedatumMenuTomorrow -> "Morgen \u00B7 $label"
                        else -> label
                    },
                )
            },
            onClick = select,
        )
    }
}

@Composable
private fun InspectieFoto(
    questionId: Int,
    base64: String,
    enabled: Boolean,
    onPhoto: (Int, String) -> Unit,
) {
    val context = LocalContext.current
    // The TakePicture result only reports success, so the target URI and question id are saved
    // here when the camera is launched.
    var pendingPhotoUri by remember { mutableStateOf<String?>(null) }
    var capturingQuestionId by remember { mutableStateOf(questionId) }
    var capturingPhoto by remember { mutableStateOf(false) }
    var cameraError by remember { mutableStateOf("") }

    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        capturingPhoto = false
        // With no pending URI there is nothing to report, and the result is ignored.
        val uri = pendingPhotoUri ?: return@rememberLauncherForActivityResult
        if (success) {
            cameraError = ""
            // The question id saved at launch is reported, not the current parameter.
            val savedQuestionId = capturingQuestionId
            onPhoto(savedQuestionId, uri)
        } else {
            cameraError = "Foto is niet opgeslagen."
        }
    }

    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) {
            cameraError = "Cameratoegang is nodig om een foto te maken."
            return@rememberLauncherForActivityResult
        }
        // Once permission is granted, the camera opens directly, with the same URI setup as the
        // button path.
        val target = createInspectieFotoUri(context, questionId)
        pendingPhotoUri = target.toString()
        capturingQuestionId = questionId
        takePicture.launch(target)
    }

    if (base64.isNotBlank()) {
        val fotoBitmap = remember(base64) {
            // Invalid Base64 throws, and unreadable bytes give null; either way no image is drawn,
            // but the remove button still appears.
            runCatching {
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }.getOrNull()
        }
        fotoBitmap?.let {
            Image(
                bitmap = it,
                contentDescription = "Inspectiefoto",
                modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp),
            )
        }
        if (enabled) {
            // Removing a photo reports an empty string for this question.
            TextButton(
                onClick = { onPhoto(questionId, "") },
                enabled = !capturingPhoto,
                content = { Text("Foto verwijderen") },
            )
        }
    }

    if (enabled) {
        OutlinedButton(
            onClick = {
                cameraError = ""
                if (!hasCameraPermission(context)) {
                    cameraPermission.launch(Manifest.permission.CAMERA)
                    return@OutlinedButton
                }
                val uri = createInspectieFotoUri(context, questionId)
                pendingPhotoUri = uri.toString()
                capturingQuestionId = questionId
                takePicture.launch(uri)
            },
            enabled = !capturingPhoto,
            content = {
                Text(
                    when {
                        capturingPhoto -> "Foto verwerken..."
                        base64.isBlank() -> "Foto maken"
                        else -> "Nieuwe foto"
                    },
                )
            },
        )
    }
    // The message is cleared on every new button click and on a successful capture.
    if (cameraError.isNotBlank()) {
        Text(text = cameraError, color = MaterialTheme.colorScheme.error)
    }
}
