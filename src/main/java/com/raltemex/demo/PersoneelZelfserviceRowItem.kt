/*
 * Draws one card for each lazy list entry. Each entry is an Int index into rows, and each row map
 * holds label/value pairs plus editable values. With editing on, the edit button loads the row's
 * vals and its index into shared state, and the delete button stores the row in removing; this
 * class only writes those states. The composer's changed bits decide whether the body runs or the
 * earlier card is skipped.
 */
@file:OptIn(androidx.compose.runtime.InternalComposeApi::class)

package com.raltemex.demo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class PersoneelZelfserviceRowItem(
    private val items: List<Any?>,
    private val rows: List<Any?>,
    private val editable: Boolean,
    private val busy: MutableState<Boolean>,
    private val editIndex: MutableState<Int>,
    private val edit: MutableState<Any?>,
    private val removing: MutableState<Any?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // The scope gets 4 if changed and 2 if not, and the position gets 32 or 16; a masked value
        // of 146 means both are unchanged, and the body is skipped.
        var dirty = if ((changed and 6) == 0) changed or (if (composer.changed(scope)) 4 else 2) else changed
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // items holds positions into rows, so the list can show a subset of rows or reorder
            // them. For example, items [2, 0] shows rows 2 then 0, and editIndex later receives 2,
            // not 0.
            val idx = (items[index] as Number).toInt()
            composer.startReplaceGroup(773599085)
            sourceInformation(composer, "CN(index)*97@7075L769,97@7045L799:PersoneelZelfservice.kt#nvm19e")
            // The row must be a Map with String keys, or this cast throws.
            val row = rows[idx] as Map<String, Any?>
            val card: @Composable () -> Unit = {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.Top) {
                        // oms is a list of maps with label l and value v; if the list is missing,
                        // no lines are drawn.
                        Column(modifier = Modifier.weight(1f)) {
                            (row["oms"] as? List<Any?>)?.forEach { c ->
                                val l = (c as Map<String, Any?>).get("l") as? String ?: ""
                                // A missing v still prints, because toString on null gives the
                                // text null.
                                val v = c.get("v").toString()
                                Row {
                                    Text(text = l, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.width(82.dp))
                                    // Only the Zorgduur value is semi-bold.
                                    Text(text = v, style = MaterialTheme.typography.bodySmall, fontWeight = if (l == "Zorgduur") FontWeight.SemiBold else FontWeight.Normal, modifier = Modifier.weight(1f))
                                }
                            }
                        }
                        if (editable) {
                            // Sets edit to the row's vals and editIndex to its rows index, not to
                            // the list position.
                            IconButton(onClick = {
                                edit.value = row.get("vals")
                                editIndex.value = idx
                            }) {
                                Icon(imageVector = Icons.Default.Edit, contentDescription = "Bewerken")
                            }
                            // This button is disabled while busy is true; a click only stores the
                            // row map in removing.
                            IconButton(enabled = !busy.value, onClick = {
                                removing.value = row
                            }) {
                                Icon(imageVector = Icons.Default.Delete, contentDescription = "Verwijderen")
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
        // Nothing relevant changed, so the earlier card is reused.
        composer.skipToGroupEnd()
    }
}
