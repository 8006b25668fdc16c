/*
 * Pairs a push target with an event name and checks whether the message belongs to the enabled
 * account.
 */
package com.raltemex.demo

data class PushBericht(
	val doel: PushDoel
	,val gebeurtenis: String
)
{
	// Alleen waar als uid bekend is, het doel van dit bericht is en het ingeschakelde account is
	fun voorAccount(uid:             String?
	               ,ingeschakeldUid: String?
	               ): Boolean
	{
		return uid != null && uid == doel.uid && uid == ingeschakeldUid
	}
}
