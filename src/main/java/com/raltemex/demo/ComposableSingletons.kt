/*
 * Builds the app's screen from stored composable lambdas: app wraps mainScaffold in
 * RaltemexDemoTheme, mainScaffold hands scaffoldContent to Scaffold, and scaffoldContent lays
 * out a column that passes klantAppContent to BedrijfsPoort. The other lambdas supply fixed button
 * labels.
 */
package com.raltemex.demo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.raltemex.demo.ui.theme.RaltemexDemoTheme

// Shared composable lambdas used by MainActivity.kt.
internal object ComposableSingletons {
    /**
     * Forwards whatever modifier its caller supplies unchanged to KlantApp.
     */
    internal val klantAppContent: @Composable (Modifier) -> Unit = { modifier ->
        KlantApp(modifier)
    }
    /**
     * Padding is applied before fillMaxSize, so the column fills only the area the Scaffold
     * reports as free.
     */
    internal val scaffoldContent: @Composable (PaddingValues) -> Unit = { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            BedrijfsPoort(klantAppContent)
        }
    }
    internal val mainScaffold: @Composable () -> Unit = {
        Scaffold(content = scaffoldContent)
    }
    /**
     * The theme sits outermost so everything beneath reads its colours and typography.
     */
    internal val app: @Composable () -> Unit = {
        RaltemexDemoTheme(content = mainScaffold)
    }
    /**
     * Label lambdas are RowScope extensions to fit the content slot of Material3 buttons.
     */
    internal val qrScanButtonText: @Composable RowScope.() -> Unit = {
        Text("QR-code scannen")
    }
    internal val myHoursButtonText: @Composable RowScope.() -> Unit = {
        Text("Mijn uren")
    }
    internal val certificatesButtonText: @Composable RowScope.() -> Unit = {
        Text("Mijn certificaten")
    }
    internal val workplaceInspectionButtonText: @Composable RowScope.() -> Unit = {
        Text("Werkplekinspectie")
    }
    internal val colleaguesButtonText: @Composable RowScope.() -> Unit = {
        Text("Mijn collega\u2019s")
    }
    internal val employeesButtonText: @Composable RowScope.() -> Unit = {
        Text("Medewerkers beheren")
    }
}
