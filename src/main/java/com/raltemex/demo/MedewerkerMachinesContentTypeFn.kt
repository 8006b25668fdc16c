/*
 * Turns a content type function over machine maps into one taking a list index, looking the map up
 * in items first.
 */
package com.raltemex.demo

@Suppress("ktlint", "detekt", "FunctionName", "ClassName", "VariableNaming")
class MedewerkerMachinesContentTypeFn(val contentType: Function1<Map<String, Any?>, Any?>,
	items: List<Map<String, Any?>>): Function1<Int, Any?> {
	private val items: List<Map<String, Any?>> = items
	override fun invoke(index: Int): Any? = contentType(items[index])
}
