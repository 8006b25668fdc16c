/*
 * Holds the kind, machine id, melding id and user id that a push message targets.
 */
package com.raltemex.demo

data class PushDoel(
	val soort: String,
	val machineId: String,
	val meldingId: String,
	val uid: String,
)
