/*
 * Holds the single Firebase app for the chosen company and exposes its Auth, Firestore and
 * Functions instances. verbind must run before any accessor, or the accessor throws. verbreek
 * signs out and clears the selection so that another company can be chosen.
 */
package com.raltemex.demo

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.functions.FirebaseFunctions

/** Eén Firebase-app per gekozen bedrijf. */
object KlantFirebase {
    private var app: FirebaseApp? = null
    var bedrijf: Bedrijf? = null; private set
    /**
     * Every accessor resolves through this, so nothing is kept across a company switch.
     */
    private val actief get() = app ?: error("Kies eerst uw bedrijf.")
    val auth get() = FirebaseAuth.getInstance(actief)
    val database get() = FirebaseFirestore.getInstance(actief)
    val functies get() = FirebaseFunctions.getInstance(actief, checkNotNull(bedrijf).regio)

    fun verbind(context: Context, keuze: Bedrijf) {
        // Een ander bedrijf kan pas gekozen worden nadat verbreek() is aangeroepen.
        check(app == null) { "Meld eerst af voordat u een ander bedrijf kiest." }
        val opties = FirebaseOptions.Builder()
            .setApplicationId(keuze.appId)
            .setApiKey(keuze.apiKey)
            .setProjectId(keuze.projectId)
            .setGcmSenderId(keuze.projectNummer)
            .build()
        // An app already registered under this name is reused, so connecting to the same company
        // again does not initialise it twice.
        val naam = "widd-${keuze.projectId}"
        val ingericht = FirebaseApp.getApps(context).firstOrNull { it.name == naam }
            ?: FirebaseApp.initializeApp(context.applicationContext, opties, naam)
        // A reused app must have the same project and app id. The selection is stored only after
        // this passes.
        check(
            ingericht.options.projectId == keuze.projectId &&
                ingericht.options.applicationId == keuze.appId,
        )
        app = ingericht
        bedrijf = keuze
        // database reads app, so this step must come after the assignment above.
        if (FirebaseFirestore.getInstance(ingericht).firestoreSettings.isPersistenceEnabled) {
            // Schakel lokale opslag van Firestore-gegevens uit.
            database.firestoreSettings = FirebaseFirestoreSettings.Builder().setPersistenceEnabled(false).build()
        }
    }

    fun verbreek() {
        app?.let { FirebaseAuth.getInstance(it).signOut() }
        bedrijf = null
        app = null
    }
}
