/*
 * Parses a JSON company register, selects the single active entry for a normalized code, and
 * checks every field before building a Bedrijf; failed checks throw through require.
 */
package com.raltemex.demo

import java.net.URI

import org.json.JSONObject

object BedrijfsRegister {
    /**
     * Trims and uppercases, then requires 2 to 32 characters with no leading hyphen; " ab-1 "
     * becomes "AB-1".
     */
    fun code(invoer: String): String =
        invoer.trim().uppercase().also { require(Regex("[A-Z0-9][A-Z0-9-]{1,31}").matches(it)) { "Controleer de bedrijfscode." } }

    fun lees(tekst: String, invoer: String): Bedrijf {
        // Limits the register to 64 KiB of encoded bytes before parsing.
        require(tekst.toByteArray().size <= 64 * 1024)
        val root = JSONObject(tekst)
        require(root.getInt("schemaVersie") == 1)
        val gezocht = code(invoer)
        val bedrijven = root.getJSONArray("bedrijven").let { array -> List(array.length()) { array.getJSONObject(it) } }
        // Exactly one entry must match and have actief true; a duplicate, miss or inactive entry
        // gives the same message.
        val data = bedrijven
            .filter { it.getString("code") == gezocht }
            .also { require(it.size == 1 && it.single().optBoolean("actief", false)) { "Bedrijfscode niet gevonden. Vraag uw beheerder om de juiste code." } }
            .single()
        val projectId = data.getString("projectId")
        require(Regex("[a-z][a-z0-9-]{4,28}[a-z0-9]").matches(projectId))
        require(projectId != "voorbeeld-materieelbeheer" && !projectId.startsWith("demo-"))
        val projectNummer = data.getString("projectNummer")
        require(Regex("[0-9]{6,20}").matches(projectNummer))
        val appId = data.getString("appId")
        // appId must embed the same projectNummer, which ties the two fields together.
        require(Regex("1:$projectNummer:android:[a-f0-9]+").matches(appId))
        val apiKey = data.getString("apiKey")
        require(Regex("AIza[A-Za-z0-9_-]{30,60}").matches(apiKey))
        val naam = data.getString("naam")
        require(naam.isNotBlank() && naam.length <= 100)
        val regio = data.getString("regio")
        require(regio in setOf("europe-west4", "europe-west1"))
        val webUrl = data.getString("webUrl")
        val url = URI(webUrl)
        // Only a bare https origin on a .web.app host passes, with no user info, explicit port,
        // query, fragment or deeper path.
        require(url.scheme == "https" && url.host?.endsWith(".web.app") == true && url.rawUserInfo == null && url.port == -1 && url.rawQuery == null && url.rawFragment == null && url.path in setOf("", "/"))
        val profiel = data.getJSONObject("profiel")
        // The profile must name the same project, enable machinebeheer and not enable push; an
        // absent flag counts as false.
        require(profiel.getString("projectId") == projectId)
        require(profiel.getJSONObject("modules").optBoolean("machinebeheer", false))
        require(!profiel.getJSONObject("modules").optBoolean("push", false))
        return Bedrijf(gezocht, naam, projectId, appId, apiKey, projectNummer, regio, webUrl, profiel)
    }
}
