/*
 * An immutable value that groups a Materieel with its registration fields and registration count.
 */
package com.raltemex.demo

internal data class FoxBackup(
    val materieel: Materieel,
    val medewerker: String,
    val bestemming: String,
    val status: String,
    val registratietijd: Long,
    val geschiedenis: String,
    val aantalRegistraties: Int
)
