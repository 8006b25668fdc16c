/*
 * Stand-in for the Firebase core (FirebaseApp, FirebaseOptions and the shared exceptions), because
 * Firebase can't be had here. Each app keeps its own Auth, Firestore and Functions instances.
 */
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val name: String, val options: FirebaseOptions) {
    private val diensten = HashMap<String, Any>()

    @Suppress("UNCHECKED_CAST")
    internal fun <T : Any> dienst(sleutel: String, maak: () -> T): T = synchronized(diensten) { diensten.getOrPut(sleutel, maak) as T }

    companion object {
        private val apps = mutableListOf<FirebaseApp>()

        fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { apps.toList() }

        fun initializeApp(context: Context, options: FirebaseOptions, name: String): FirebaseApp = synchronized(apps) {
            check(apps.none { it.name == name }) { "FirebaseApp $name bestaat al." }
            FirebaseApp(name, options).also { apps += it }
        }

        /** For the backend's reset: every app is forgotten and held ones lose their instances. */
        internal fun wisAlles() = synchronized(apps) {
            apps.forEach { synchronized(it.diensten) { it.diensten.clear() } }
            apps.clear()
        }
    }
}

class FirebaseOptions private constructor(
    val applicationId: String,
    val apiKey: String,
    val projectId: String,
    val gcmSenderId: String,
) {
    class Builder {
        private var applicationId = ""
        private var apiKey = ""
        private var projectId = ""
        private var gcmSenderId = ""
        fun setApplicationId(waarde: String) = apply { applicationId = waarde }
        fun setApiKey(waarde: String) = apply { apiKey = waarde }
        fun setProjectId(waarde: String) = apply { projectId = waarde }
        fun setGcmSenderId(waarde: String) = apply { gcmSenderId = waarde }
        fun build() = FirebaseOptions(applicationId, apiKey, projectId, gcmSenderId)
    }
}

open class FirebaseException(message: String) : Exception(message)

class FirebaseNetworkException(message: String) : FirebaseException(message)

class FirebaseTooManyRequestsException(message: String) : FirebaseException(message)
