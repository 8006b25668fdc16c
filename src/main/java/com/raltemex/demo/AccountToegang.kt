/*
 * Holds a signed-in account with refresh and logout callbacks; the access flags derive from uid,
 * busy state and role.
 */
package com.raltemex.demo

data class AccountToegang(
    val email: String?,
    val uid: String?,
    val rol: String?,
    val bezig: Boolean,
    val fout: String?,
    val verversen: () -> Unit,
    val uitloggen: () -> Unit,
) {
    /**
     * Requires a uid, no pending load and one of three roles; a null rol is never in the set.
     */
    val toegelaten get() = uid != null && !bezig && rol in setOf("medewerker", "magazijn", "werkplaats")
    val werkplaats get() = toegelaten && rol == "werkplaats"
    val magazijn get() = toegelaten && rol == "magazijn"
}
