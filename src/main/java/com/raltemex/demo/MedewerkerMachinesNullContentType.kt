/*
 * Supplies a content type function that returns null for every item.
 */
package com.raltemex.demo

@Suppress("ktlint", "detekt", "FunctionName", "ClassName", "VariableNaming")
object MedewerkerMachinesNullContentType: Function1<Any?, Nothing?> {
	override fun invoke(item: Any?): Nothing? = null
}
