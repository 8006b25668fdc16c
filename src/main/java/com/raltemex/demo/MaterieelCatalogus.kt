/*
 * Stores an equipment catalogue as a JSON array in SharedPreferences under one key, and always
 * includes the built-in first item. lees parses every entry through definitie. voegToe picks the
 * next number, checks the new item, then writes the array built by metDefinitie together with the
 * item's per-item keys in a single commit.
 */
package com.raltemex.demo

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object MaterieelCatalogus {
    const val SLEUTEL = "materieel_catalogus"
    val eerste = Materieel("FOX-001", "Makita accu-haakse slijper", listOf("Slijper", "Mbox", "Accu 1", "Accu 2", "Lader"))

    fun lees(opslag: SharedPreferences): List<Materieel> {
        val array = JSONArray(opslag.getString(SLEUTEL, "[]") ?: "[]")
        val materieel = (0 until array.length()).map { definitie(array.getJSONObject(it)) }.toMutableList()
        // When storage lacks the built-in item it is put in front, so an empty store yields just
        // that item.
        if (materieel.none { it.id == eerste.id }) materieel.add(0, eerste)
        // Duplicate ids in storage make this throw.
        require(materieel.map { it.id }.distinct().size == materieel.size)
        // Sorting is numeric, so FOX-010 follows FOX-009 whatever the stored order.
        return materieel.sortedBy { it.id.removePrefix("FOX-").toInt() }
    }

    fun definitie(json: JSONObject): Materieel {
        val nummer = json.get("id") as? String ?: error("Ongeldig nummer")
        // Three to nine digits are allowed and zero is rejected, so FOX-000 and FOX-12 both fail.
        require(Regex("FOX-[0-9]{3,9}").matches(nummer) && nummer.removePrefix("FOX-").toInt() > 0)
        val titel = json.get("naam") as? String ?: error("Ongeldige naam")
        require(titel.isNotBlank())
        val jsonOnderdelen = json.getJSONArray("onderdelen")
        val onderdelen = (0 until jsonOnderdelen.length()).map { jsonOnderdelen.get(it) as? String ?: error("Ongeldig onderdeel") }
        require(onderdelen.isNotEmpty() && onderdelen.all { it.isNotBlank() })
        require(onderdelen.distinct().size == onderdelen.size)
        return Materieel(nummer, titel, onderdelen)
    }

    fun metDefinitie(opslag: SharedPreferences, materieel: Materieel): String {
        // An item with the same id replaces the stored one instead of being duplicated.
        val alles = lees(opslag).filterNot { it.id == materieel.id } + materieel
        return JSONArray(alles.map { it.json() }).toString()
    }

    fun voegToe(opslag: SharedPreferences, naam: String, onderdelen: List<String>, locatie: String): Materieel {
        require(naam.isNotBlank() && locatie.isNotBlank())
        // Highest number known from the catalogue and from stored per-item keys
        val bekend = (lees(opslag).map { it.id.removePrefix("FOX-").toInt() } + opslag.all.keys.mapNotNull { sleutel ->
            Regex("FOX-([0-9]+)_.*").matchEntire(sleutel)?.groupValues?.get(1)?.toIntOrNull()
        }).maxOrNull() ?: 1
        // Keys such as FOX-007_status also count, so with those present and catalogue FOX-001 the
        // new id is FOX-008.
        val nieuw = bekend + 1
        require(nieuw <= 999999999)
        val materieel = Materieel("FOX-" + nieuw.toString().padStart(3, '0'), naam.trim(), onderdelen)
        // The checks used when reading run here, so an invalid item throws before anything is
        // written.
        definitie(materieel.json())
        // A failed commit makes check throw.
        check(opslag.edit()
            .putString(SLEUTEL, metDefinitie(opslag, materieel))
            .putString("${materieel.id}_status", "Beschikbaar")
            .putString("${materieel.id}_bestemming", locatie.trim())
            .putString("${materieel.id}_medewerker", "")
            .putLong("${materieel.id}_registratietijd", 0L)
            .putString("${materieel.id}_geschiedenis", "[]")
            .commit())
        return materieel
    }
}
