/*
 * Checks that with no company set in widdRegels, the app opens on the welcome screen that asks for
 * a company code.
 */
package com.raltemex.demo

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class StartTest {
    private val compose = widdApp()

    @get:Rule
    val regels = widdRegels(compose)

    @Test
    fun opentOpHetBedrijfscodeScherm() {
        compose.onNodeWithText("Welkom bij Widd").assertIsDisplayed()
        compose.onNodeWithText("Bedrijfscode").assertIsDisplayed()
    }
}
