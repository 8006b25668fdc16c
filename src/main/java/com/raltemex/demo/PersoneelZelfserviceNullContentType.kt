/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.raltemex.demo

object PersoneelZelfserviceNullContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
