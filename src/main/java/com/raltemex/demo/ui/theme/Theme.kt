/*
 * The app's theme: Material 3 with its default colours and typography.
 */
package com.raltemex.demo.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun RaltemexDemoTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
