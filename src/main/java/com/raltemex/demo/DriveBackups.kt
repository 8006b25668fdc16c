/*
 * Builds a JSON snapshot of one equipment record from the "fox_materieel" preferences, writes it
 * atomically to a UUID-named file under filesDir/drive-backups, and queues a network-bound
 * WorkManager job for it. plan stores that UUID as the newest backup id and sets the status text.
 * melding changes that text only for the newest id, so a job for an older backup cannot overwrite
 * it. hervat re-queues every JSON file still in the directory, and unique work names keep repeat
 * calls from creating duplicate jobs.
 */
package com.raltemex.demo

import android.content.Context
import android.content.SharedPreferences
import android.util.AtomicFile
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object DriveBackups {
    const val LAATSTE = "drive_backup_laatste"
    const val MELDING = "drive_backup_melding"
    val mapSlot = Any()
    private const val NIEUWSTE = "drive_backup_nieuwste"
    /**
     * Record fields are read under keys prefixed with the id, for example "FOX-001_status". first
     * throws if the catalogue has no matching id, and a history string that is not valid JSON
     * throws too; plan turns either into its failure text.
     */
    fun maakInhoud(opslag: SharedPreferences, materiaalId: String = "FOX-001"): String {
        val machine = MaterieelCatalogus.lees(opslag)
            .first { it.id == materiaalId }
        return JSONObject()
            .put("schemaVersion", 1)
            .put("materiaalId", materiaalId)
            .put("machine", machine.json())
            .put("aangemaaktOp", System.currentTimeMillis())
            .put(
                "gegevens",
                JSONObject()
                    .put("medewerker", opslag.getString("${materiaalId}_medewerker", "").orEmpty())
                    .put("bestemming", opslag.getString("${materiaalId}_bestemming", "").orEmpty())
                    .put("status", opslag.getString("${materiaalId}_status", "Nog niet vastgesteld") ?: "Nog niet vastgesteld")
                    .put("registratietijd", opslag.getLong("${materiaalId}_registratietijd", 0L))
                    .put("geschiedenis", JSONArray(opslag.getString("${materiaalId}_geschiedenis", "[]") ?: "[]"))
            )
            .toString(2)
    }

    fun plan(context: Context, materiaalId: String = "FOX-001") {
        val applicationContext = context.applicationContext
        val opslag = applicationContext.getSharedPreferences("fox_materieel", Context.MODE_PRIVATE)
        try {
            val map = File(applicationContext.filesDir, "drive-backups").also(File::mkdirs)
            // The UUID is used both as the file name and in the work name, so every call makes a
            // separate backup.
            val id = UUID.randomUUID().toString()
            val bestand = File(map, "$id.json")
            // AtomicFile exposes the file only after finishWrite, so hervat never queues a
            // half-written JSON.
            val schrijf = AtomicFile(bestand)
            val stream = schrijf.startWrite()
            try {
                stream.write(maakInhoud(opslag, materiaalId).toByteArray())
                schrijf.finishWrite(stream)
            } catch (e: Exception) {
                schrijf.failWrite(stream)
                // Rethrowing sends control to the outer catch, which sets the failure text and
                // skips queuing.
                throw e
            }
            // The id is recorded only after the file is complete.
            opslag.edit()
                .putString(NIEUWSTE, id)
                .putString(MELDING, "Back-up wacht op upload; internetverbinding nodig.")
                .apply()
            zetInWachtrij(applicationContext, id)
        } catch (e: Exception) {
            opslag.edit()
                .putString(MELDING, "Drive-back-up voorbereiden is mislukt. De registratie staat nog op je telefoon.")
                .apply()
        }
    }

    fun hervat(context: Context) {
        // A missing directory makes listFiles return null, which orEmpty turns into nothing to
        // queue.
        val map = File(context.filesDir, "drive-backups")
        map.listFiles()
            .orEmpty()
            .filter { it.extension == "json" }
            .forEach { zetInWachtrij(context, it.nameWithoutExtension) }
    }

    private fun zetInWachtrij(context: Context, id: String) {
        val opdracht = OneTimeWorkRequestBuilder<DriveBackupWorker>()
            .setInputData(workDataOf("backupId" to id))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // KEEP leaves any pending or running job with the same name in place. Retries back off
        // exponentially from 30 seconds: 30, 60, 120.
        WorkManager.getInstance(context)
            .enqueueUniqueWork("fox-drive-$id", ExistingWorkPolicy.KEEP, opdracht)
    }

    fun melding(context: Context, id: String, tekst: String) {
        val opslag = context.getSharedPreferences("fox_materieel", Context.MODE_PRIVATE)
        if (opslag.getString(NIEUWSTE, null) != id) return
        opslag.edit().putString(MELDING, tekst).apply()
    }
}
