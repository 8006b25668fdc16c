/*
 * Turns a push payload map into a PushBericht, returning null on any missing key, malformed value
 * or timestamp outside the accepted age window.
 */
package com.raltemex.demo

fun leesPush(data: Map<String, String>, nu: Long): PushBericht? {
    val soort = data["soort"] ?: return null; val machineId = data["machineId"] ?: return null; val meldingId = data["meldingId"] ?: return null
    val gebruikerUid = data["gebruikerUid"] ?: return null; val gebeurtenis = data["gebeurtenis"] ?: return null
    val tijdstip = data["tijdstip"]?.toLongOrNull() ?: return null
    if (soort !in setOf("aanvraag", "werkplaats") || !machineId.matches(Regex("FOX-[0-9]{3,9}")) || !meldingId.matches(Regex("[a-fA-F0-9-]{36}")) || gebruikerUid.length !in 1..128 || !gebeurtenis.matches(Regex("[a-f0-9]{64}"))) return null
    // Ages from -60_000 through 86_400_000, in the units of nu, pass, so a tijdstip 60_001 ahead
    // of nu is rejected.
    val leeftijd = nu - tijdstip; if (leeftijd < -60_000L || leeftijd > 86_400_000L) return null; return PushBericht(PushDoel(soort, machineId, meldingId, gebruikerUid), gebeurtenis)
}
