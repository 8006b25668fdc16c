package com.raltemex.demo

import android.content.Context
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.raltemex.stubs.StubServer
import java.io.File
import java.io.OutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp", shadows = [PdfSchrijver::class])
class DriveBackupTest {
    @get:Rule
    val omgeving = WiddOmgeving()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val opslag = context.getSharedPreferences("fox_materieel", Context.MODE_PRIVATE)

    /** Lets WorkManager run until the backup's work has finished and its local file is gone. */
    private fun wachtOpUpload(id: String, bestand: File) {
        val werk = WorkManager.getInstance(context)
        val tot = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < tot) {
            shadowOf(Looper.getMainLooper()).idle()
            val info = werk.getWorkInfosForUniqueWork("fox-drive-$id").get()
            if (!bestand.exists() && info.isNotEmpty() && info.all { it.state.isFinished }) return
            Thread.sleep(20)
        }
        fail("Back-up niet geüpload: ${opslag.getString(DriveBackups.MELDING, null)}")
    }

    @Test
    fun planZetJsonEnPdfInDeBackupmapEnHerhaaltNiets() {
        // The phone is online. Robolectric's network lacks VALIDATED, which WorkManager asks for
        // before it runs work that needs a connection.
        val netwerk = context.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(netwerk).setNetworkCapabilities(netwerk.activeNetwork, internet)
        DriveBackups.plan(context)
        val id = checkNotNull(opslag.getString("drive_backup_nieuwste", null))
        val bestand = File(context.filesDir, "drive-backups/$id.json")
        wachtOpUpload(id, bestand)

        val (map, json, pdf) = StubServer.drive.also { assertEquals(3, it.size) }
        assertEquals("Raltemex back-ups" to "application/vnd.google-apps.folder", map.naam to map.mimeType)
        assertEquals(listOf(map.id, map.id), listOf(json.ouders.single(), pdf.ouders.single()))
        assertEquals(listOf("application/json", "application/pdf"), listOf(json.mimeType, pdf.mimeType))
        assertTrue(json.naam, json.naam.matches(Regex("FOX-001-backup-[0-9]{8}-[0-9]{6}-${id.take(8)}\\.json")))
        val inhoud = json.inhoud!!.decodeToString()
        assertEquals("Makita accu-haakse slijper", JSONObject(inhoud).getJSONObject("machine").getString("naam"))
        val rapport = pdf.inhoud!!.toString(Charsets.ISO_8859_1)
        assertTrue(rapport.startsWith("%PDF") && "(Makita accu-haakse slijper)" in rapport && "(Materieelrapport | FOX-001)" in rapport)
        assertEquals("Back-up en PDF-rapport staan in Google Drive: Raltemex back-ups.", opslag.getString(DriveBackups.MELDING, null))
        assertTrue(opslag.getLong(DriveBackups.LAATSTE, 0L) > 0L)

        // A rerun of the same backup (its file back, as after a crash before the delete) finds both
        // parts in Drive by their markers and uploads nothing.
        bestand.writeBytes(json.inhoud!!)
        DriveBackups.hervat(context)
        wachtOpUpload(id, bestand)
        assertEquals(3, StubServer.drive.size)
    }
}

/**
 * Stand-in for the platform's PDF writer (the native part of PdfDocument), because Robolectric has
 * none: there every PdfDocument starts closed. Documents and pages get a handle, and writeTo writes a
 * plain PDF with the text each page's canvas drew (Robolectric's canvas records it) at its place,
 * in one font size, since the canvas keeps no size per text.
 */
@Implements(PdfDocument::class)
class PdfSchrijver {
    @RealObject
    private lateinit var document: PdfDocument
    private val paginas = mutableListOf<Pair<PdfDocument.PageInfo, Canvas>>()

    @ForType(PdfDocument::class)
    interface Echt {
        @Direct
        fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page
    }

    @Implementation
    protected fun nativeCreateDocument(): Long = 1

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page =
        reflector(Echt::class.java, document).startPage(info).also { paginas += info to it.canvas }

    @Implementation
    protected fun nativeFinishPage(handle: Long) = Unit

    @Implementation
    protected fun nativeClose(handle: Long) = Unit

    @Implementation
    protected fun nativeWriteTo(handle: Long, uit: OutputStream, buffer: ByteArray) {
        val objecten = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>", "", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        val kinderen = paginas.map { (info, canvas) ->
            val getekend = Shadow.extract<ShadowLegacyCanvas>(canvas)
            val stroom = (0 until getekend.textHistoryCount).map { getekend.getDrawnTextEvent(it) }.joinToString("\n") { t ->
                val tekst = t.text.map { if (it.code < 256) it else '?' }.joinToString("").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                "BT /F1 10 Tf ${t.x} ${info.pageHeight - t.y} Td ($tekst) Tj ET"
            }
            objecten += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}] /Resources << /Font << /F1 3 0 R >> >> /Contents ${objecten.size + 2} 0 R >>"
            objecten += "<< /Length ${stroom.length} >>\nstream\n$stroom\nendstream"
            "${objecten.size - 1} 0 R"
        }
        objecten[1] = "<< /Type /Pages /Kids [${kinderen.joinToString(" ")}] /Count ${kinderen.size} >>"
        // Latin-1 keeps one byte per character, so string lengths are the byte offsets of the xref.
        val pdf = StringBuilder("%PDF-1.4\n")
        val posities = objecten.mapIndexed { i, o -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = pdf.length
        pdf.append("xref\n0 ${objecten.size + 1}\n0000000000 65535 f \n")
        posities.forEach { pdf.append("%010d 00000 n \n".format(it)) }
        pdf.append("trailer\n<< /Size ${objecten.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%EOF\n")
        uit.write(pdf.toString().toByteArray(Charsets.ISO_8859_1))
    }

    companion object {
        // A page's handle is its native canvas, here one from Robolectric's canvas registry, which
        // the PdfCanvas built on it releases again when the page is finished.
        @JvmStatic
        @Implementation
        fun nativeStartPage(handle: Long, breedte: Int, hoogte: Int, links: Int, boven: Int, rechts: Int, onder: Int): Long =
            ReflectionHelpers.callStaticMethod(Canvas::class.java, "nInitRaster", ReflectionHelpers.ClassParameter.from(Long::class.javaPrimitiveType, 0L))
    }
}
