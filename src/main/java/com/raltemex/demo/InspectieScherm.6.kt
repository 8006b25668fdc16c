/*
 * Takes, processes and clears one inspection photo per index, and picks the matching button label.
 * A click clears the error, then checks camera permission and either starts capture or asks for
 * permission, whose result leads back into the same capture step. Capture records the target index
 * and a fresh temp file path in shared state before launching the camera. The camera result reads
 * that path back, shrinks the image off the main thread, and delivers it Base64-encoded through
 * onPhoto. While this runs, bezigState is true.
 */
package com.raltemex.demo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONArray

// This file holds one part of the inspection screen's top-level helpers. It covers photo capture,
// permission handling, background resizing and delivery of the photo, plus a few state setters.
// The members below are declared elsewhere in the same file and are used here:
//   private fun getFotoPath(state: MutableState<String?>): String?
//   private fun getFotoIndex(state: MutableState<Int>): Int
//   private fun setFotoIndex(state: MutableState<Int>, i: Int)
//   private fun isFotoBezig(state: MutableState<Boolean>): Boolean
//   private fun setFotoBezig(state: MutableState<Boolean>, z: Boolean)
private fun inspectieFotoOnCaptured(
    pathState: MutableState<String?>,
    bezigState: MutableState<Boolean>,
    onPhoto: (Int, String) -> Unit,
    indexState: MutableState<Int>,
    errorState: MutableState<String>,
    success: Boolean
) {
    // The path was stored by inspectieFotoCapture, so this callback depends on that step having
    // run first.
    val file = getFotoPath(pathState)?.let(::File)
    // On a cancelled shot or missing path, any temp file is removed and nothing is delivered;
    // bezigState stays unchanged.
    if (!success || file == null) {
        file?.delete()
        return
    }
    // Set before the thread starts so the label switches to the processing text at once.
    bezigState.value = true
    // Resize on a background thread, then hand the result back on the main thread.
    Thread {
        val result = runCatching { verkleinWerkplaatsFoto(file, 131072) }
        // Runs after runCatching has held the outcome, so the temp file is deleted on success and
        // on failure alike.
        file.delete()
        // Compose state and onPhoto are only touched on the main looper.
        Handler(Looper.getMainLooper()).post {
            bezigState.value = false
            // The index is read from indexState when the result is posted, not taken as a
            // parameter.
            result.onSuccess { data ->
                onPhoto(getFotoIndex(indexState), Base64.encodeToString(data, Base64.NO_WRAP))
            }
            result.onFailure {
                setFotoError(errorState, "Foto verwerken is niet gelukt.")
            }
        }
    }.start()
}

private fun inspectieFotoCapture(
    index: Int,
    indexState: MutableState<Int>,
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    pathState: MutableState<String?>,
    errorState: MutableState<String>
) {
    // Stored before launching because the camera result arrives later with no index of its own.
    setFotoIndex(indexState, index)
    runCatching {
        // createTempFile picks a unique name, so a new capture never overwrites an earlier temp
        // file.
        val dir = File(context.cacheDir, "werkplaats-fotos").apply { mkdirs() }
        val temp = File.createTempFile("inspectie-", ".jpg", dir)
        setFotoPath(pathState, temp.path)
        // If no FileProvider matches this authority and directory, getUriForFile throws, and
        // runCatching turns that into the camera error.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.werkplaatsfoto", temp)
        launcher.launch(uri)
    }.onFailure {
        setFotoError(errorState, "Camera openen is niet gelukt.")
    }
}

/**
 * Handles the permission request's result, so a grant continues into the same capture step as the
 * click path.
 */
private fun inspectieFotoCameraResult(
    index: Int,
    indexState: MutableState<Int>,
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    pathState: MutableState<String?>,
    errorState: MutableState<String>,
    granted: Boolean
) {
    if (granted) {
        inspectieFotoCapture(index, indexState, context, launcher, pathState, errorState)
    } else {
        setFotoError(errorState, "Cameratoegang is nodig om een foto te maken.")
    }
}

/**
 * An empty string means no photo; the label treats a blank value as "Foto maken".
 */
private fun inspectieFotoClear(onPhoto: (Int, String) -> Unit, index: Int) = onPhoto(index, "")

private fun inspectieFotoOnClick(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    errorState: MutableState<String>,
    index: Int,
    indexState: MutableState<Int>,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    pathState: MutableState<String?>
) {
    // Clears any earlier error so only the outcome of this attempt is shown.
    setFotoError(errorState, "")
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        inspectieFotoCapture(index, indexState, context, launcher, pathState, errorState)
    } else {
        permissionLauncher.launch(Manifest.permission.CAMERA)
    }
}

@Composable
private fun RowScope.inspectieFotoLabel(opgeslagenBase64: String, bezigState: MutableState<Boolean>) {
    Text(
        when {
            isFotoBezig(bezigState) -> "Foto verwerken…"
            opgeslagenBase64.isBlank() -> "Foto maken"
            else -> "Foto vervangen"
        }
    )
}

private fun setInspectieSchermText(state: MutableState<String>, value: String) { state.value = value }
private fun setInspectieSchermArray(state: MutableState<JSONArray>, value: JSONArray) { state.value = value }
private fun setInspectieSchermText2(state: MutableState<String>, value: String) { state.value = value }

private fun setFotoPath(state: MutableState<String?>, value: String) { state.value = value }
/**
 * An empty string means there is no error, as the click handler uses it.
 */
private fun setFotoError(state: MutableState<String>, value: String) { state.value = value }
