/*
 * Acts as a disposable effect result that sets actiefState to false when disposed.
 */
package com.raltemex.demo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class ActiefDisposable(val actiefState: MutableState<Boolean>): DisposableEffectResult
{
	override fun dispose()
	{
		actiefState.value = false
	}
}
