/*
 * Turns a key function over machine maps into one over list indexes.
 */
package com.raltemex.demo

@Suppress("ktlint", "detekt", "FunctionName", "ClassName", "VariableNaming")
class MedewerkerMachinesKeyFn(val key: Function1<Map<String, Any?>, Any?>, items: List<Map<String,
Any?>>): Function1<Int, Any?> {
	private val items: List<Map<String, Any?>> = items
	/**
	 * An index outside items throws.
	 */
	override fun invoke(index: Int): Any? = key(items[index])
}
