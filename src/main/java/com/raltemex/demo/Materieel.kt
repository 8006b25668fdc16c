/*
 * An equipment item with named parts, which serialises to an org.json object with the parts as an
 * array.
 */
package com.raltemex.demo

import org.json.JSONArray
import org.json.JSONObject

data class Materieel(val id: String, val naam: String, val onderdelen: List<String>) {
    fun json() = JSONObject().put("id", id).put("naam", naam).put("onderdelen", JSONArray(onderdelen))
}
