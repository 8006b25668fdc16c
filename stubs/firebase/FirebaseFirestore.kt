/*
 * Stand-in for Cloud Firestore, because Firebase can't be had here: document reads served from the
 * in-memory backend (StubBackend), and the settings with persistence on by default.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.taak
import com.google.firebase.FirebaseApp
import com.raltemex.stubs.StubBackend

class FirebaseFirestore private constructor() {
    var firestoreSettings = FirebaseFirestoreSettings.Builder().build()

    fun collection(pad: String) = CollectionReference(pad)

    companion object {
        fun getInstance(app: FirebaseApp): FirebaseFirestore = app.dienst("firestore") { FirebaseFirestore() }
    }
}

class FirebaseFirestoreSettings private constructor(val isPersistenceEnabled: Boolean) {
    class Builder {
        private var persistentie = true
        fun setPersistenceEnabled(aan: Boolean) = apply { persistentie = aan }
        fun build() = FirebaseFirestoreSettings(persistentie)
    }
}

enum class Source { SERVER }

class CollectionReference internal constructor(private val pad: String) {
    fun document(id: String) = DocumentReference(pad, id)
}

class DocumentReference internal constructor(private val collectie: String, private val id: String) {
    fun get(bron: Source): Task<DocumentSnapshot> = taak { DocumentSnapshot(StubBackend.document(collectie, id)) }
}

/** A missing document has no fields, so every read gives null. */
class DocumentSnapshot internal constructor(private val velden: Map<String, Any?>?) {
    fun getString(veld: String) = velden?.get(veld) as? String
    fun getBoolean(veld: String) = velden?.get(veld) as? Boolean
}
