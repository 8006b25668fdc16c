/*
 * Draws one card in a lazy list from a map item, showing its description, a detail line and a
 * validity date coloured by how close it is to expiry. The composer's changed bits decide whether
 * the body runs or the earlier output is skipped. When the body runs, the card is emitted inside a
 * replace group that is closed before returning.
 */
@file:OptIn(androidx.compose.runtime.InternalComposeApi::class)

package com.raltemex.demo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Calendar

class PersoneelZelfserviceCardItem(
    private val items: List<Any?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Bits 6 hold the scope's state. When the caller left them zero, the composer is asked and
        // 4 (changed) or 2 (same) is set. Bits 0x30 are handled the same way for the index, with
        // 32 or 16.
        var dirty = if ((changed and 6) == 0) changed or (if (composer.changed(scope)) 4 else 2) else changed
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(i)) 32 else 16)
        }
        // A masked value of 146 means scope same (2), index same (16) and 0x80 set; any other
        // value lets the body run.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Each item must be a Map with String keys, or this cast throws.
            val certificaat = items[i] as Map<String, Any?>
            composer.startReplaceGroup(1074731464)
            sourceInformation(composer, "CN(c)*75@4947L599,75@4917L629:PersoneelZelfservice.kt#nvm19e")
            val geldigTot = certificaat["geldigTot"] as? String ?: ""
            val onb = certificaat["onbeperkt"] == true
            val today = jour(Calendar.getInstance())
            val in30 = jour(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 30) })
            // Dates are compared as strings, so the order is right only if geldigTot and jour's
            // output share one sortable format. A true onbeperkt or a blank date makes both flags
            // false.
            val verlopen = !onb && geldigTot.isNotBlank() && geldigTot < today
            val bijna = !onb && geldigTot.isNotBlank() && geldigTot <= in30
            val card: @Composable () -> Unit = {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Box(modifier = Modifier.padding(14.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(text = (certificaat["omschrijving"] as? String ?: "").ifBlank { "—" }, fontWeight = FontWeight.Bold)
                                Text(text = "${(certificaat["maatwerk"] as? String ?: "").ifBlank { "—" }} · ${(certificaat["soort"] as? String ?: "").ifBlank { "—" }}${if (onb) " · onbeperkt geldig" else ""}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                if (geldigTot.isNotBlank()) {
                                    // Expired takes precedence over nearly expired: a date before
                                    // today sets both flags, yet it gets the first colour.
                                    Text(text = "geldig t/m $geldigTot", style = MaterialTheme.typography.bodySmall, color = if (verlopen) Color(0xFFC62828) else if (bijna) Color(0xFFEF6C00) else MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = if (verlopen || bijna) FontWeight.SemiBold else FontWeight.Normal)
                                }
                            }
                        }
                    }
                }
            }
            // Runs the card content with this item's composer
            @Suppress("UNCHECKED_CAST")
            (card as (Composer, Int) -> Unit)(composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Nothing relevant changed, so the previous card is kept as it is.
        composer.skipToGroupEnd()
    }
}
