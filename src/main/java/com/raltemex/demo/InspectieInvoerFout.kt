/*
 * Pairs a step number with a message for one input error.
 */
package com.raltemex.demo

data class InspectieInvoerFout(val stap: Int, val melding: String)
