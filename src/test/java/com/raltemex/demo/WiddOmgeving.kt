package com.raltemex.demo

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.raltemex.stubs.StubBackend
import com.raltemex.stubs.StubServer
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * What Android and the outside world give the app before MainActivity starts: the startup provider
 * (WorkManager), the local HTTPS stand-in and fresh stand-in state. `bedrijf` saves a company code
 * first, so the app reconnects to it by itself as on a second start.
 */
class WiddOmgeving(private val bedrijf: String? = null) : ExternalResource() {
    override fun before() {
        KlantFirebase.verbreek()
        StubServer.start()
        StubServer.reset()
        StubBackend.reset()
        // androidx.startup and WorkManager keep their instances in statics, which outlive
        // Robolectric's per-test app: forget them, so the provider starts WorkManager for this
        // test's app as a new process would.
        for ((klasse, veld) in listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance")) {
            klasse.getDeclaredField(veld).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.raltemex.demo.androidx-startup")
        if (bedrijf != null) {
            ApplicationProvider.getApplicationContext<android.content.Context>()
                .getSharedPreferences("widd_bedrijf", 0).edit().putString("code", bedrijf).commit()
        }
    }
}

typealias WiddRegel = AndroidComposeTestRule<*, MainActivity>

/** The rule chain every screen test uses: the surroundings first, then MainActivity. */
fun widdRegels(compose: WiddRegel, bedrijf: String? = null): RuleChain =
    RuleChain.outerRule(WiddOmgeving(bedrijf)).around(compose)

fun widdApp() = createAndroidComposeRule<MainActivity>()

/** Waits until a text shows, for work that runs off the main thread (HTTPS, stand-in tasks). */
fun WiddRegel.wachtOp(tekst: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(tekst, substring).fetchSemanticsNodes().isNotEmpty() }

/** Signs in through AccountScherm as a user would. */
fun WiddRegel.meldAan(email: String, wachtwoord: String) {
    wachtOp("E-mailadres")
    onNodeWithText("E-mailadres").performTextInput(email)
    onNodeWithText("Wachtwoord").performTextInput(wachtwoord)
    klik("Inloggen")
}

/** Clicks the button (not a plain text) with this label. */
fun WiddRegel.klik(label: String) = onNode(hasText(label) and hasClickAction()).performClick()

/** Hands back what zxing's scanner read (its SCAN_RESULT extra), as the device would after a scan button. */
fun WiddRegel.scanGeeft(code: String) {
    waitForIdle()
    val schaduw = shadowOf(activity)
    schaduw.receiveResult(schaduw.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", code))
}
