/*
 * Adds a Compose key modifier that fires a callback only when Enter is released.
 */
package com.raltemex.demo

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController

/** Roept klaar aan bij het loslaten van Enter of NumPad-Enter; beide toetsgebeurtenissen worden verbruikt. */
fun Modifier.bijEnter(klaar: () -> Unit): Modifier = onPreviewKeyEvent {
    // KeyDown also returns true so the focused child never sees Enter, while other keys return
    // false and pass on.
    if (it.key == Key.Enter || it.key == Key.NumPadEnter) { if (it.type == KeyEventType.KeyUp) klaar(); true } else false
}

/** Trekt de focus naar het anker en verbergt het toetsenbord, zoals de knoppen van MedewerkerMachines. */
fun klaarMetTypen(anker: FocusRequester, toetsenbord: SoftwareKeyboardController?) {
    anker.requestFocus()
    toetsenbord?.hide()
}
