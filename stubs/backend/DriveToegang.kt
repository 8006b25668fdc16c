/*
 * Stand-in: the tokens that the Google sign-in stand-in (Identity authorization) has handed out.
 * The local Drive stand-in accepts only these, as Google accepts only tokens it issued.
 */
package com.raltemex.stubs

import java.util.UUID

object DriveToegang {
    private val uitgegeven = mutableSetOf<String>()

    @Synchronized
    fun geefUit(): String = UUID.randomUUID().toString().also { uitgegeven += it }

    @Synchronized
    fun geldig(token: String) = token in uitgegeven

    @Synchronized
    fun trekIn(token: String) { uitgegeven -= token }
}
