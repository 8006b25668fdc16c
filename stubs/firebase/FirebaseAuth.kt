/*
 * Stand-in for Firebase Authentication, because Firebase can't be had here. Accounts live in the
 * in-memory backend (StubBackend); each FirebaseApp has its own signed-in user. State listeners are
 * told on the main looper at registration and after every sign-in and sign-out.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.opHoofdthread
import com.google.android.gms.tasks.taak
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.raltemex.stubs.StubBackend

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    @Volatile
    var currentUser: FirebaseUser? = null
        private set
    private val luisteraars = mutableListOf<AuthStateListener>()
    private var taal: String? = null

    fun addAuthStateListener(luisteraar: AuthStateListener) {
        synchronized(luisteraars) { luisteraars += luisteraar }
        meld(luisteraar)
    }

    fun removeAuthStateListener(luisteraar: AuthStateListener) {
        synchronized(luisteraars) { luisteraars -= luisteraar }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<FirebaseUser> = taak {
        val account = StubBackend.aanmelden(email, password)
        FirebaseUser(account.getString("uid"), account.getString("email")).also { currentUser = it; meldIedereen() }
    }

    fun sendPasswordResetEmail(email: String): Task<Unit> = taak { StubBackend.herstelmail(email, taal) }

    fun setLanguageCode(code: String) {
        taal = code
    }

    fun signOut() {
        currentUser = null
        meldIedereen()
    }

    private fun meldIedereen() = synchronized(luisteraars) { luisteraars.toList() }.forEach(::meld)

    // A listener removed before the looper gets to it is not told any more.
    private fun meld(luisteraar: AuthStateListener) = opHoofdthread {
        if (synchronized(luisteraars) { luisteraar in luisteraars }) luisteraar.onAuthStateChanged(this)
    }

    companion object {
        fun getInstance(app: FirebaseApp): FirebaseAuth = app.dienst("auth") { FirebaseAuth() }
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?)

class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)
