/*
 * Turns a position, given as any Number, into the content-type function's result for the item
 * there.
 */
package com.raltemex.demo

class PersoneelZelfserviceContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

    fun invoke(index: Int): Any? = contentType(items[index])
}
