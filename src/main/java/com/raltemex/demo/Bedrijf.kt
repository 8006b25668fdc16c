/*
 * Holds one company's connection settings and profile JSON, as validated and built by
 * BedrijfsRegister.lees.
 */
package com.raltemex.demo

import org.json.JSONObject

data class Bedrijf(
    val code: String,
    val naam: String,
    val projectId: String,
    val appId: String,
    val apiKey: String,
    val projectNummer: String,
    val regio: String,
    val webUrl: String,
    val profiel: JSONObject,
)
