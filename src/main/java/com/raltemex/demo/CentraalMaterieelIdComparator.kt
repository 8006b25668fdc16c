/*
 * Orders maps by the string form of "id", so 10 sorts before 9.
 */
package com.raltemex.demo

class CentraalMaterieelIdComparator<T> : Comparator<Map<String, Any?>> {
    override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int {
        return compareValues(a["id"].toString(), b["id"].toString())
    }
}
