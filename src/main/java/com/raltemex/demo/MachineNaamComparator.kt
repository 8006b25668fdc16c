/*
 * Orders machine maps by the string form of naam, so a missing name compares as null.
 */
package com.raltemex.demo

import kotlin.comparisons.compareValues

// Sorteert machines op hun naam als tekst
class MachineNaamComparator: Comparator<Map<String, Any?>>
{
	override fun compare(eerste: Map<String, Any?>, tweede: Map<String, Any?>): Int
	{
		return compareValues(eerste["naam"].toString(), tweede["naam"].toString())
	}
}
