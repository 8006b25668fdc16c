/*
 * Shows one machine from a list of maps as a card with its name, id and location, plus a Retour
 * button. The button hands the machine map to the caller through retourState.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

@Composable
fun MedewerkerMachinesItemContent(
	items: List<Map<String, Any?>>,
	index: Int,
	toetsenbord: SoftwareKeyboardController?,
	foutState: MutableState<String?>,
	retourState: MutableState<Map<String, Any?>?>,
	bezigState: MutableState<Boolean>,
	klaarFocus: FocusRequester,
) {
	// Throws if index lies outside items.
	val m = items[index]
	Card(
		modifier = Modifier.fillMaxWidth(),
	) {
		Column(
			modifier = Modifier.padding(16.dp),
			verticalArrangement = (Arrangement.spacedBy(8.dp)),
		) {
			// A missing name or id shows as the text null instead of failing.
			Text(text = m["naam"].toString(), style = MaterialTheme.typography.titleMedium)
			Text(text = m["id"].toString(), style = MaterialTheme.typography.bodySmall)
			// The placeholder appears only when bestemming is absent or null.
			Text(text = "Locatie: ${m["bestemming"] ?: "Niet ingevuld"}")
			// The button stays disabled while bezigState is true, so no second return can start
			// during a busy one.
			// On click it calls klaarMetTypen first, then clears any earlier error, and then sets
			// retourState to this machine.
			OutlinedButton(
				enabled = !bezigState.value,
				onClick = {
					klaarMetTypen(klaarFocus, toetsenbord)
					foutState.value = null
					retourState.value = m
				},
			) {
				Text(text = "Retour")
			}
		}
	}
}
