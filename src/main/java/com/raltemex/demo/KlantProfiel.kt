/*
 * Reads settings from the profile of the company chosen in KlantFirebase, and falls back to
 * defaults when no company is chosen.
 */
package com.raltemex.demo

import org.json.JSONObject

/** Instellingen uit het profiel van het gekozen bedrijf. */
object KlantProfiel {
    private val profiel: JSONObject? get() = KlantFirebase.bedrijf?.profiel

    /**
     * Returns false when there is no company, no modules object or no entry for the module.
     */
    fun aan(module: String) = profiel?.optJSONObject("modules")?.optBoolean(module, false) == true
    val naam get() = KlantFirebase.bedrijf?.naam ?: "Widd"
    // Zonder profiel of instelling is goedkeuring vereist.
    val goedkeuringVereist get() = profiel?.optBoolean("goedkeuringVereist", true) != false
    /** Waar zodra een bedrijf gekozen is. */
    val ingericht get() = KlantFirebase.bedrijf != null
}
