/*
 * Pairs an integer code with a name under value equality.
 */
package com.raltemex.demo

data class WiddVersie(val code: Int, val naam: String)
