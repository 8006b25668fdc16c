/*
 * Stand-in for Play services' Scope (an OAuth scope by its URI), because Play services can't be
 * had here.
 */
package com.google.android.gms.common.api

class Scope(val scopeUri: String)
