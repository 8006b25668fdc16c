/*
 * Stand-in for Cloud Functions for Firebase (callable functions), because Firebase and its servers
 * can't be had here. A call runs in the in-memory backend (StubBackend) as the signed-in user of
 * the same app. Data crosses as JSON both ways, as on the wire: the app gets maps and lists back.
 */
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.taak
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.raltemex.stubs.StubBackend
import org.json.JSONArray
import org.json.JSONObject

class FirebaseFunctions private constructor(private val app: FirebaseApp) {
    fun getHttpsCallable(naam: String) = HttpsCallableReference(app, naam)

    companion object {
        // The region only picks the endpoint; the backend serves every region.
        fun getInstance(app: FirebaseApp, regio: String): FirebaseFunctions = app.dienst("functions-$regio") { FirebaseFunctions(app) }
    }
}

class HttpsCallableReference internal constructor(private val app: FirebaseApp, private val naam: String) {
    fun call(data: Any?): Task<HttpsCallableResult> = taak {
        val verzoek = (JSONObject.wrap(data) as? JSONObject)?.let { JSONObject(it.toString()) } ?: JSONObject()
        val uid = FirebaseAuth.getInstance(app).currentUser?.uid
        HttpsCallableResult(alsKotlin(StubBackend.roep(naam, app.options.projectId, uid, verzoek)))
    }

    private fun alsKotlin(waarde: Any?): Any? = when (waarde) {
        is JSONObject -> waarde.keys().asSequence().associateWith { alsKotlin(waarde.get(it)) }
        is JSONArray -> (0 until waarde.length()).map { alsKotlin(waarde.get(it)) }
        JSONObject.NULL -> null
        else -> waarde
    }
}

class HttpsCallableResult internal constructor(val data: Any?)

class FirebaseFunctionsException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { INVALID_ARGUMENT, NOT_FOUND, ALREADY_EXISTS, PERMISSION_DENIED, FAILED_PRECONDITION, UNAVAILABLE, UNAUTHENTICATED }
}
