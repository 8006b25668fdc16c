/*
 * Tests the update check against the version file that StubServer serves, with the app expected to
 * be at version 1.1. The automatic check at start stays silent when the app is current. The button
 * reports either the newest version or a failure, and a higher versionCode opens a dialog at start
 * whose download button opens WIDD_DOWNLOAD. leesWiddVersie is also called directly to check which
 * version files it accepts and which it refuses.
 */
package com.raltemex.demo

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.raltemex.stubs.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class WiddUpdatesTest {
    private val compose = widdApp()

    @get:Rule
    val regels = widdRegels(compose)

    /**
     * The label carries the installed version name, and it only shows again once a check has
     * finished.
     */
    private val knop = "Widd 1.1 · Controleer updates"

    @Test
    fun klikMeldtNieuwsteVersieOfDatControlerenMislukt() {
        // Once the automatic check has started, the button shows its label again when it is done;
        // that check stays silent.
        compose.waitForIdle()
        compose.wachtOp(knop)
        // Finding no "Updates" title shows that the automatic check opened no dialog.
        compose.onAllNodesWithText("Updates").assertCountEquals(0)
        compose.onNodeWithText(knop).performClick()
        compose.wachtOp("U gebruikt de nieuwste versie van Widd.")
        compose.onNodeWithText("Sluiten").performClick()

        // versionCode 0 is refused by leesWiddVersie; after a click that is reported.
        StubServer.zetVersie(0, "1.0")
        compose.onNodeWithText(knop).performClick()
        compose.wachtOp("Updates konden niet worden gecontroleerd. Probeer later opnieuw.")
    }

    @Test
    fun hogereVersieOpentDeUpdateDialoogBijDeStart() {
        StubServer.zetVersie(102, "1.2")
        // The activity is recreated so that the start check runs again, this time against
        // versionCode 102.
        compose.activityRule.scenario.recreate()
        compose.wachtOp("Update beschikbaar")
        compose.onNodeWithText("Versie 1.2 is beschikbaar.", substring = true).assertExists()
        compose.onNodeWithText("Widd downloaden").performClick()
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(WIDD_DOWNLOAD, intent.dataString)
        // The dialog closes after the download tap.
        compose.onAllNodesWithText("Update beschikbaar").assertCountEquals(0)
    }

    @Test
    fun leesWiddVersieControleertHetBestand() {
        // This is the one valid file, and every case below copies it and changes a single field.
        val goed = JSONObject()
            .put("schemaVersie", 1).put("packageName", "com.raltemex.widd").put("downloadUrl", WIDD_DOWNLOAD)
            .put("versionCode", 102).put("versionName", "1.2")
        assertEquals(WiddVersie(102, "1.2"), leesWiddVersie(goed.toString()))
        // The last case changes no known field but adds 2048 two-byte characters, over 4 KB of
        // UTF-8, and it must still be refused.
        val fouten = listOf(
            JSONObject(goed.toString()).put("schemaVersie", 2),
            JSONObject(goed.toString()).put("packageName", "com.raltemex.demo"),
            JSONObject(goed.toString()).put("downloadUrl", "https://elders.example/Widd.apk"),
            JSONObject(goed.toString()).put("versionCode", 0),
            JSONObject(goed.toString()).put("versionName", ""),
            JSONObject(goed.toString()).put("versionName", "x".repeat(41)),
            JSONObject(goed.toString()).put("_opvulling", "é".repeat(2048)),
        )
        // The first 80 characters of the bad file name the case that failed.
        for (fout in fouten) assertThrows(fout.toString().take(80), IllegalArgumentException::class.java) { leesWiddVersie(fout.toString()) }
        // 40 characters are accepted while 41 are refused, which pins the versionName limit at
        // exactly 40.
        assertEquals(WiddVersie(102, "x".repeat(40)), leesWiddVersie(JSONObject(goed.toString()).put("versionName", "x".repeat(40)).toString()))
    }
}
