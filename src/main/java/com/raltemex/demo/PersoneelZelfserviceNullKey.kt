/*
 * Item key function that ignores its argument and always returns null.
 */
package com.raltemex.demo

object PersoneelZelfserviceNullKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
