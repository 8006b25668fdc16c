/*
 * Turns a list position, given as any Number, into the content-type function's result for the item
 * there; Int calls skip the cast.
 */
package com.raltemex.demo

class PersoneelZelfserviceContentTypeOf2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

    fun invoke(index: Int): Any? = contentType(items[index])
}
