/*
 * The menu's "materieel" route: a werkplaats account gets the workshop screen, any other admitted
 * account its own machines below a button back to the menu.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** De derde parameter laat het menu leeg; hij wordt aangenomen en verder niet gebruikt. */
@Composable
fun CentraalMaterieel(
    toegang: AccountToegang,
    terug: () -> Unit,
    @Suppress("UNUSED_PARAMETER") bijWijziging: () -> Unit,
    modifier: Modifier = Modifier,
    startMetQr: Boolean = false,
) {
    if (toegang.werkplaats) {
        WerkplaatsScherm(toegang, terug, startMetQr, modifier)
    } else {
        Column(modifier) {
            TextButton(onClick = terug, modifier = Modifier.padding(start = 8.dp), content = ComposableSingletons.hoofdmenuButtonText)
            MedewerkerMachines(toegang)
        }
    }
}
