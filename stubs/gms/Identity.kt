/*
 * Stand-in for the Google Identity authorization client of Play services, because Google sign-in
 * can't be had here. It grants the scopes asked for with a token that the local Drive stand-in
 * accepts (DriveToegang), and withdraws a token on clearToken.
 */
package com.google.android.gms.auth.api.identity

import android.content.Context
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.taak
import com.raltemex.stubs.DriveToegang

object Identity {
    fun getAuthorizationClient(context: Context) = AuthorizationClient()
}

class AuthorizationClient internal constructor() {
    fun authorize(verzoek: AuthorizationRequest): Task<AuthorizationResult> =
        taak { AuthorizationResult(DriveToegang.geefUit(), verzoek.scopes.map { it.scopeUri }) }

    fun clearToken(verzoek: ClearTokenRequest): Task<Unit> = taak { DriveToegang.trekIn(verzoek.token) }
}

class AuthorizationRequest private constructor(internal val scopes: List<Scope>) {
    class Builder internal constructor() {
        private var scopes = emptyList<Scope>()
        fun setRequestedScopes(gevraagd: List<Scope>) = apply { scopes = gevraagd.toList() }
        fun build() = AuthorizationRequest(scopes)
    }

    companion object {
        fun builder() = Builder()
    }
}

class AuthorizationResult internal constructor(val accessToken: String?, val grantedScopes: List<String>) {
    // Consent is taken as given, so no user interaction is ever pending.
    fun hasResolution() = false
}

class ClearTokenRequest private constructor(internal val token: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setToken(waarde: String) = apply { token = waarde }
        fun build() = ClearTokenRequest(token)
    }

    companion object {
        fun builder() = Builder()
    }
}
