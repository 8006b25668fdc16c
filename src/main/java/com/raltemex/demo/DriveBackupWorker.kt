/*
 * Runs as a WorkManager job that uploads one locally saved JSON backup, plus a PDF rendered from
 * it, to the user's Google Drive. doWork reads the backup id, gets a drive.file access token from
 * the Identity authorization client, finds or creates a marked backup folder, and then uploads
 * both files through uploadAlsNieuw. Every Drive call goes through zoek or verzoek, and verzoek
 * throws DriveHttpFout on any non-2xx status. The local file is deleted only after both uploads
 * succeed, so any failure leaves it in place for a retried run.
 */
package com.raltemex.demo

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.ClearTokenRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Tasks
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class DriveBackupWorker(
    context: Context,
    parameters: WorkerParameters
) : Worker(context, parameters) {
    override fun doWork(): Result {
        val backupId = inputData.getString("backupId") ?: return Result.failure()
        // The id must be exactly 36 lowercase hex digits or hyphens, the shape of a UUID string.
        // This keeps it from adding path segments to the file name built below.
        if (!Regex("[0-9a-f-]{36}").matches(backupId)) return Result.failure()
        val file = File(
            applicationContext.filesDir,
            "drive-backups/$backupId.json"
        )
        // A missing file counts as success, for example when an earlier run already uploaded and
        // deleted it. WorkManager then stops rescheduling.
        if (!file.exists()) return Result.success()

        // Declared outside the try so the catch block can still reach the token after a 401.
        var token: String? = null
        try {
            DriveBackups.melding(applicationContext, backupId, "Back-up wordt naar Google Drive verstuurd…")
            val client = Identity.getAuthorizationClient(applicationContext)
            val request = AuthorizationRequest.builder()
                .setRequestedScopes(listOf(Scope("https://www.googleapis.com/auth/drive.file")))
                .build()
            // This blocks the worker thread for up to 45 seconds. A timeout or authorization error
            // throws and ends up in the catch, which returns retry.
            val result = Tasks.await(
                client.authorize(request),
                45,
                TimeUnit.SECONDS
            )
            // A pending resolution means the user must consent through UI, which a background
            // worker cannot show. The job waits for a retry instead of failing permanently.
            if (
                result.hasResolution() ||
                !result.grantedScopes.contains("https://www.googleapis.com/auth/drive.file")
            ) {
                DriveBackups.melding(
                    applicationContext,
                    backupId,
                    "Back-up wacht: tik op Google Drive koppelen om toestemming te geven."
                )
                return Result.retry()
            }
            token = result.accessToken
            // Throws IllegalStateException when no token came back, and the catch turns that into
            // a retry.
            check(!token.isNullOrBlank())
            val inhoud = file.readText(Charsets.UTF_8)
            val root = JSONObject(inhoud)
            val materiaalId = root.getString("materiaalId")
            // aangemaaktOp is read as epoch milliseconds and formatted in the device time zone as
            // eight date digits, a hyphen, and six time digits.
            val tijdstempel = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
                .format(Date(root.getLong("aangemaaktOp")))

            // Serialize finding or creating the shared backup folder
            val folderId = synchronized(DriveBackups.mapSlot) {
                // The folder is found by its appProperties marker rather than its name, so
                // renaming it in Drive does not create a second one. The first match is used.
                val zoekMap = zoek(
                    token,
                    "trashed = false and mimeType = 'application/vnd.google-apps.folder' and " +
                        "appProperties has { key='foxBackupFolder' and value='1' }"
                )
                if (zoekMap.length() > 0) {
                    zoekMap.getJSONObject(0).getString("id")
                } else {
                    verzoek(
                        token,
                        "https://www.googleapis.com/drive/v3/files?fields=id",
                        "POST",
                        JSONObject()
                            .put("name", "Raltemex back-ups")
                            .put("mimeType", "application/vnd.google-apps.folder")
                            .put(
                                "appProperties",
                                JSONObject().put("foxBackupFolder", "1")
                            )
                            .toString()
                            .toByteArray(Charsets.UTF_8),
                        "application/json; charset=UTF-8"
                    ).getString("id")
                }
            }
            // The name combines materiaalId, the timestamp and the first 8 characters of backupId.
            // Skipping duplicates depends on the foxSnapshot marker, not on this name.
            uploadAlsNieuw(
                token,
                backupId,
                folderId,
                "$materiaalId-backup-$tijdstempel-${backupId.take(8)}.json",
                "application/json",
                "foxSnapshot",
                inhoud.toByteArray(Charsets.UTF_8)
            )
            // Runs only if the JSON upload returned normally. On a retry, a part already in Drive
            // is skipped by its marker, so only the missing part is sent.
            uploadAlsNieuw(
                token,
                backupId,
                folderId,
                "$materiaalId-rapport-$tijdstempel-${backupId.take(8)}.pdf",
                "application/pdf",
                "foxPdfSnapshot",
                MaterieelPdf.maak(inhoud)
            )
            // Stores the time of the last completed backup.
            applicationContext.getSharedPreferences("fox_materieel", Context.MODE_PRIVATE)
                .edit().putLong(DriveBackups.LAATSTE, System.currentTimeMillis()).apply()
            DriveBackups.melding(
                applicationContext,
                backupId,
                "Back-up en PDF-rapport staan in Google Drive: Raltemex back-ups."
            )
            // Deleted last, after both uploads and the preference write, so a crash before this
            // point means a rerun rather than a lost backup.
            file.delete()
            return Result.success()
        } catch (error: Exception) {
            // An expired token is dropped so the next attempt requests a fresh one
            if (error is DriveHttpFout && error.status == 401 && token != null) {
                Identity.getAuthorizationClient(applicationContext)
                    .clearToken(
                        ClearTokenRequest.builder().setToken(token).build()
                    )
            }
            // 401 and 403 get the access message with the status code. Everything else, including
            // timeouts and JSON parse errors, gets the generic retry message.
            val bericht = when {
                error is DriveHttpFout && error.status in listOf(401, 403) ->
                    "Drive-back-up wacht op toegang (code ${
                        error.status
                    }). Controleer je verbinding en Google Drive-koppeling."
                else -> "Upload nog niet gelukt; de back-up blijft op je telefoon en wordt opnieuw geprobeerd."
            }
            DriveBackups.melding(
                applicationContext,
                backupId,
                bericht
            )
            // Every exception retries. Only a missing or malformed backupId fails permanently.
            return Result.retry()
        }
    }

    /**
     * Uploads one file into folderId unless a non-trashed file already carries the appProperty
     * markering=backupId. This makes repeated runs upload each file at most once.
     */
    private fun uploadAlsNieuw(
        token: String,
        backupId: String,
        folderId: String,
        naam: String,
        mimeType: String,
        markering: String,
        inhoud: ByteArray
    ) {
        // Skip the upload when a file with this marker already exists in Drive
        val gevonden = zoek(
            token,
            "trashed = false and appProperties has " +
                "{ key='$markering' and value='$backupId' }"
        )
        if (gevonden.length() > 0) return
        val metadata = JSONObject()
            .put("name", naam)
            .put("mimeType", mimeType)
            .put("parents", JSONArray().put(folderId))
            .put("appProperties", JSONObject().put(markering, backupId))
        // A random boundary makes it unlikely that the delimiter also appears inside the metadata
        // or the content bytes.
        val boundary = "fox_${UUID.randomUUID()}"
        // The body uses the multipart/related layout Drive's multipart upload expects: the JSON
        // metadata part first, then the raw content part with its own Content-Type.
        val multipart = ByteArrayOutputStream().use { stream ->
            stream.write(
                (
                    "--$boundary\r\n" +
                        "Content-Type: application/json; charset=UTF-8\r\n\r\n" +
                        "$metadata\r\n" +
                        "--$boundary\r\n" +
                        "Content-Type: $mimeType\r\n\r\n"
                    ).toByteArray(Charsets.UTF_8)
            )
            stream.write(inhoud)
            // The closing delimiter is the boundary followed by two hyphens.
            stream.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            stream.toByteArray()
        }
        verzoek(
            token,
            "https://www.googleapis.com/upload/drive/v3/files?" +
                "uploadType=multipart&fields=id",
            "POST",
            multipart,
            "multipart/related; boundary=$boundary"
        )
    }

    /**
     * Runs a Drive files.list query with vraag URL-encoded. It returns only file ids and sees at
     * most the first page of 100 matches.
     */
    private fun zoek(
        token: String,
        vraag: String
    ): JSONArray {
        return verzoek(
            token,
            "https://www.googleapis.com/drive/v3/files?" +
                "q=${URLEncoder.encode(vraag, "UTF-8")}&spaces=drive&" +
                "fields=files(id)&pageSize=100",
            "GET"
        ).getJSONArray("files")
    }

    /**
     * Sends one request with the bearer token and parses the response body as a JSON object. Any
     * status outside 200..299 throws DriveHttpFout with that status, which doWork checks for 401
     * and 403.
     */
    private fun verzoek(
        token: String,
        url: String,
        methode: String,
        body: ByteArray? = null,
        contentType: String? = null
    ): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = methode
            connection.connectTimeout = 20000
            connection.readTimeout = 30000
            // With redirects not followed, a 3xx response falls outside 200..299 and throws.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                // Fixed-length streaming sends Content-Length up front instead of buffering the
                // body again inside the connection.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            if (status !in 200..299) throw DriveHttpFout(status)
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            // Runs on both success and exception, so the connection is released even when
            // DriveHttpFout is thrown.
            connection.disconnect()
        }
    }
}
