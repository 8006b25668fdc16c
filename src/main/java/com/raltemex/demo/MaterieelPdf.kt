/*
 * Builds a multi-page A4 PDF equipment report from a JSON string and returns the PDF bytes. The
 * machine block may be missing and then falls back to default texts. The "gegevens" object, its
 * "geschiedenis" array and "aangemaaktOp" are required, and getJSONObject or getLong throws a
 * JSONException when they are absent. The local helpers share the mutable page, pageNumber and y.
 * tekst draws wrapped lines, ruimte starts a new page when a block would pass y 780, and
 * nieuwePagina finishes the previous page and draws the header and footer. The try/finally
 * finishes any open page and closes the document even when a history entry fails to parse.
 */
package com.raltemex.demo

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object MaterieelPdf {
    fun maak(inhoud: String): ByteArray {
        val root = JSONObject(inhoud)
        val machine = root.optJSONObject("machine")
        val materiaalId = root.optString("materiaalId", "FOX-001")
        // optString returns an empty string when a machine object lacks "naam", so the default
        // name applies only when "machine" itself is missing.
        val machineNaam = machine?.optString("naam") ?: "Makita accu-haakse slijper"
        // If "machine" exists but has no "onderdelen" array, getJSONArray throws instead of
        // falling back to the default text.
        val onderdelen = machine?.getJSONArray("onderdelen")?.let { arr ->
            (0 until arr.length()).joinToString(", ") { i -> arr.getString(i) }
        } ?: "1 Makita accu-haakse slijper, 1 Makita Mbox, 2 accu's en 1 acculader."
        val gegevens = root.getJSONObject("gegevens")
        val geschiedenis = gegevens.getJSONArray("geschiedenis")

        val document = PdfDocument()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val fox = Color.rgb(185, 25, 35)
        val dateFormat = SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.forLanguageTag("nl-NL"))
        val margin = 42f
        // Used both as the wrap width and, with the margin added, as the right edge at 553, which
        // is 595 minus the 42 margin.
        val right = 511f
        var page: PdfDocument.Page? = null
        var pageNumber = 0
        var y = 0f

        // Timestamps of zero or less count as not yet registered.
        fun datum(value: Long): String =
            if (value > 0L) dateFormat.format(Date(value)) else "Nog niet geregistreerd"

        fun sluitPagina() {
            page?.let { document.finishPage(it) }
            // Clearing page makes the later call in finally a no-op, so a page is never finished
            // twice.
            page = null
        }

        fun nieuwePagina() {
            sluitPagina()
            pageNumber += 1
            // 595 by 842 points is A4 at 72 points per inch.
            val info = PdfDocument.PageInfo.Builder(595, 842, pageNumber).create()
            page = document.startPage(info)
            val canvas = page!!.canvas
            paint.color = fox
            canvas.drawRect(margin, 34f, right + margin, 39f, paint)
            paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            paint.textSize = 17f
            paint.color = Color.rgb(25, 25, 25)
            canvas.drawText("RALTEMEX", margin, 65f, paint)
            paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
            paint.textSize = 10f
            canvas.drawText("Materieelrapport | $materiaalId", margin, 84f, paint)
            paint.color = Color.DKGRAY
            paint.textSize = 8f
            // The footer sits at 811, below the 780 content limit that ruimte enforces.
            canvas.drawText("Rapport: ${datum(root.getLong("aangemaaktOp"))}", margin, 811f, paint)
            val paginaTekst = "Pagina $pageNumber"
            canvas.drawText(paginaTekst, right + margin - paint.measureText(paginaTekst), 811f, paint)
            y = 115f
        }

        // Starts a new page when there is no page yet or the requested height no longer fits.
        fun ruimte(needed: Float) {
            if (page == null || y + needed > 780f) nieuwePagina()
        }

        // Draws text line by line, wrapping at spaces to the available width.
        fun tekst(value: String, bold: Boolean = false, size: Float = 11f, color: Int = Color.rgb(30, 30, 30)) {
            // At the default size of 11 the line height is 15.95. So at y 770 a new line needs
            // 785.95, which is over 780, and starts a new page.
            val lineHeight = size * 1.45f
            value.split('\n').forEach { original ->
                var rest = original.trim().ifEmpty { " " }
                while (rest.isNotEmpty()) {
                    ruimte(lineHeight)
                    paint.typeface = Typeface.create(Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
                    paint.textSize = size
                    paint.color = color
                    // breakText counts how many characters fit in 511 points. Forcing at least one
                    // guarantees the loop always makes progress.
                    var count = paint.breakText(rest, true, right, null).coerceAtLeast(1)
                    if (count < rest.length) {
                        // Example: for "Makita accu-haakse" with count 10, the search from index 9
                        // finds the space at 6. "Makita" is drawn and "accu-haakse" moves to the
                        // next line. Without a space after index 0, the word is cut at count.
                        val spatie = rest.lastIndexOf(' ', count - 1)
                        if (spatie > 0) count = spatie
                    }
                    page!!.canvas.drawText(rest.substring(0, count), margin, y, paint)
                    y += lineHeight
                    // trimStart drops the space at the break so the next line does not begin
                    // indented.
                    rest = rest.substring(count).trimStart()
                }
            }
        }

        try {
            nieuwePagina()
            tekst(machineNaam, bold = true, size = 18f)
            y += 8f
            tekst("Status: ${gegevens.getString("status")}", bold = true, color = fox)

            val medewerker = gegevens.getString("medewerker")
            tekst("Medewerker: ${medewerker.ifBlank { "Nog niet geregistreerd" }}")

            val bestemming = gegevens.getString("bestemming")
            tekst("Bestemming: ${bestemming.ifBlank { "Nog niet geregistreerd" }}")
            tekst("Laatst geregistreerd: ${datum(gegevens.getLong("registratietijd"))}")
            if (gegevens.getString("status") == "Incompleet" && geschiedenis.length() > 0) {
                // The missing parts are taken from the last entry in the array.
                val laatste = geschiedenis.getJSONObject(geschiedenis.length() - 1)
                tekst(
                    "Ontbreekt: ${laatste.optString("ontbrekend", "Niet vastgelegd")}",
                    color = fox
                )
            }
            y += 14f
            // Reserving space here keeps the heading on the same page as the lines that follow it.
            ruimte(70f)
            tekst("Samenstelling set", bold = true, size = 13f)
            tekst(onderdelen)
            y += 14f
            ruimte(170f)
            tekst("Registratiegeschiedenis", bold = true, size = 14f)
            tekst("Nieuwste registratie bovenaan", size = 9f, color = Color.DKGRAY)
            y += 10f

            if (geschiedenis.length() == 0) tekst("Nog geen registraties.")
            // Walks from the last index down to 0 so the last stored entry prints first, as the
            // subtitle states.
            for (i in geschiedenis.length() - 1 downTo 0) {
                val item = geschiedenis.getJSONObject(i)
                ruimte(100f)
                tekst("${datum(item.getLong("tijdstip"))} | ${item.optString("actie", "Registratie")}", bold = true)
                tekst("Medewerker: ${item.getString("medewerker")}")
                tekst("Bestemming: ${item.getString("bestemming")}")
                // The completeness lines appear only for entries that carry a "compleet" key.
                if (item.has("compleet")) {
                    if (item.getBoolean("compleet")) {
                        tekst("Compleetheidscontrole: set compleet")
                    } else {
                        tekst("Compleetheidscontrole: set incompleet", color = fox)
                        tekst("Ontbreekt: ${item.optString("ontbrekend", "Niet vastgelegd")}", color = fox)
                    }
                }
                y += 15f
            }
            // writeTo needs every page finished first, so the last page is closed here.
            sluitPagina()
            return ByteArrayOutputStream().use { out ->
                document.writeTo(out)
                out.toByteArray()
            }
        } finally {
            sluitPagina()
            document.close()
        }
    }
}
