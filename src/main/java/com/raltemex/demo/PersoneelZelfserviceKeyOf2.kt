/*
 * Turns a list position, given as any Number, into the key function's result for the item there;
 * Int calls skip the cast.
 */
package com.raltemex.demo

class PersoneelZelfserviceKeyOf2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

    fun invoke(index: Int): Any? = key(items[index])
}
