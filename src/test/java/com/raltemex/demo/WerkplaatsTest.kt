package com.raltemex.demo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.raltemex.stubs.StubBackend
import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// 320dp wide: wider, a dialog holding a text field never gets idle (robolectric/robolectric#8460).
// Native graphics: the photo report decodes and shrinks a real JPEG.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WerkplaatsTest {
    private val compose = widdApp()

    @get:Rule
    val regels = widdRegels(compose, bedrijf = "DEMO")

    /**
     * Sign-in runs off the main thread, so the tab can only be clicked once it shows. The last
     * wait makes sure the list has loaded before any test searches or taps in it.
     */
    private fun openWerkplaats() {
        compose.meldAan("werkplaats@widd.test", "Werkplaats-2024!")
        compose.wachtOp("Werkplaats")
        compose.klik("Werkplaats")
        compose.wachtOp("1 machines in de werkplaats")
    }

    /**
     * The scroll comes first because on the 320dp by 800dp screen the item may lie below the
     * visible part. hasClickAction picks the tappable node among the nodes that carry this text.
     */
    private fun knop(tekst: String) = compose.onNode(hasText(tekst) and hasClickAction()).performScrollTo().performClick()

    @Test
    fun zoekenFilterenBinnenmeldenEnAfronden() {
        openWerkplaats()
        // The search narrows the list to the sawing plate, so FOX-001 has to vanish, which shows
        // as a count of 0 nodes.
        compose.onNodeWithText("Zoeken").performTextInput("trilplaat")
        compose.onNodeWithText("FOX-005 | Wacker trilplaat").assertExists()
        compose.onAllNodesWithText("FOX-001 | Makita accu-haakse slijper").assertCountEquals(0)
        compose.onNodeWithText("Zoeken").performTextClearance()
        // Before any machine is selected this is the only toggle on screen, because onNode needs
        // exactly one match. With the filter on, FOX-001 goes and FOX-004 stays, and the second
        // click turns the filter off again.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("FOX-004 | Stihl doorslijper TS 420").assertExists()
        compose.onAllNodesWithText("FOX-001 | Makita accu-haakse slijper").assertCountEquals(0)
        compose.onNode(isToggleable()).performClick()

        // Intake: two of three parts there, with a note.
        knop("FOX-006 | Makita cirkelzaag")
        compose.onNodeWithText("Bijzonderheden (optioneel)").performScrollTo().performTextInput("Blad bot")
        knop("In werkplaats melden")
        compose.wachtOp("In werkplaats melden?")
        // Only the checkboxes inside the dialog count, one for each of the machine's three parts.
        // Ticking the first two leaves the third unticked, and ontbrekend counts unticked parts as
        // missing, so ["Parallelgeleider"] is expected.
        val vinkjes = compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))
        vinkjes.assertCountEquals(3)
        vinkjes[0].performClick()
        vinkjes[1].performClick()
        compose.onNodeWithText("Bevestigen").performClick()
        compose.wachtOp("2 machines in de werkplaats")
        val binnen = machineInBackend("FOX-006")
        assertEquals("Werkplaats", binnen.getString("status"))
        val werkplaats = binnen.getJSONObject("werkplaats")
        assertEquals("Blad bot", werkplaats.getString("notitie"))
        // JSONArray.toString writes no spaces, so the compact text can be compared as a whole.
        assertEquals("[\"Parallelgeleider\"]", werkplaats.getJSONArray("ontbreektBijBinnenkomst").toString())

        // A scan of a machine in the workshop selects it; all parts ticked, it goes back complete.
        knop("Scannen")
        // The scan hands back FOX-004, which is already in the workshop. The completion button
        // only shows once that machine is selected.
        compose.scanGeeft("FOX-004")
        compose.wachtOp("Afronden en terug naar magazijn")
        // The first toggle is the filter, which comes before the parts, so indices 1 to 3 tick all
        // three parts of the set.
        val onderdelen = compose.onAllNodes(isToggleable())
        for (i in 1..3) onderdelen[i].performScrollTo().performClick()
        compose.onNodeWithText("Bijzonderheden (optioneel)").performScrollTo().performTextInput("Trekstarter vervangen")
        knop("Afronden en terug naar magazijn")
        // With nothing left unticked, the dialog states that the set is complete.
        compose.wachtOp("Werkplaats afronden?")
        compose.onNodeWithText("Set is compleet.").assertExists()
        compose.onNodeWithText("Bevestigen").performClick()
        compose.wachtOp("1 machines in de werkplaats")
        val terug = machineInBackend("FOX-004")
        // An empty missing list makes terugInMagazijn set Beschikbaar, and the completion note
        // ends up in werkplaatsNotitie.
        assertEquals(listOf("Beschikbaar", "Trekstarter vervangen"), listOf("status", "werkplaatsNotitie").map(terug::getString))
        assertEquals(0, terug.getJSONArray("ontbrekend").length())
    }

    @Test
    fun fotomeldingBereiktHetMagazijn() {
        // Camera permission is granted before the flow starts, so the test never has to answer a
        // runtime permission request.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        openWerkplaats()
        knop("FOX-004 | Stihl doorslijper TS 420")
        knop("Bijzonderheid met foto melden")
        // Idling first makes sure the camera intent has been started and recorded before it is
        // read.
        compose.waitForIdle()
        // The camera writes its picture into the file the app offered, then answers RESULT_OK.
        val schaduw = shadowOf(compose.activity)
        val camera = schaduw.nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        @Suppress("DEPRECATION")
        val uri = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The file is rebuilt from the last segment of the offered URI in
        // cacheDir/werkplaats-fotos, so the test writes exactly where the app expects the camera's
        // picture.
        val foto = File(File(compose.activity.cacheDir, "werkplaats-fotos"), uri.lastPathSegment!!)
        // A 1600 by 1200 picture at quality 95 must come out of the shrink at 256 × 1024 = 262,144
        // bytes or less, as checked at the end.
        val beeld = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }
        foto.outputStream().use { beeld.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // A camera that writes to EXTRA_OUTPUT returns no image data, so an empty Intent is
        // enough.
        schaduw.receiveResult(camera, Activity.RESULT_OK, Intent())
        // The shrink runs on its own thread and posts back to the main looper.
        for (i in 0 until 200) {
            if (compose.onAllNodesWithText("Bijzonderheid melden").fetchSemanticsNodes().isNotEmpty()) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        compose.onNodeWithText("Omschrijving").performTextInput("Kap gescheurd")
        compose.onNodeWithText("Foto en melding versturen").performClick()
        compose.wachtOp("Bijzonderheid met foto gemeld in de webapp.")
        // The temporary photo file must be gone once the report has been sent.
        assertFalse(foto.exists())
        val melding = machineInBackend("FOX-004").getJSONObject("bijzonderheid")
        assertEquals("Kap gescheurd", melding.getString("tekst"))
        val opgeslagen = StubBackend.roep(
            "materieelBeheer", "widd-demobedrijf", "u-magazijn",
            JSONObject().put("actie", "werkplaatsFotoLezen").put("meldingId", melding.getString("id")),
        )
        val jpeg = Base64.getDecoder().decode(opgeslagen.getString("foto"))
        // The check covers both the size limit and the JPEG start-of-image marker, the bytes FF
        // D8.
        assertTrue(jpeg.size <= 256 * 1024 && jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte())
    }
}
