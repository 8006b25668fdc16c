/*
 * Stand-in for three HTTPS servers the app calls and that can't be reached here: the company
 * register (platform.example), the update file (updates.example) and the Google Drive v3 API
 * (www.googleapis.com). One local HTTPS server on 127.0.0.1:443 answers all three by Host header.
 * The build's hosts file points the names here and its trust store holds this server's key, so the
 * app's URLs stay as they are. Register and update file come from the data files next to this one;
 * Drive keeps what it receives in memory.
 */
package com.raltemex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    /** A file or folder the Drive stand-in holds, as the app sent it. */
    class DriveBestand(
        val id: String,
        val naam: String,
        val mimeType: String,
        val ouders: List<String>,
        val appProperties: Map<String, String>,
        val inhoud: ByteArray?,
    )

    private class HttpFout(val status: Int, bericht: String) : Exception(bericht)

    private const val MAP = "application/vnd.google-apps.folder"
    private val bestanden = mutableListOf<DriveBestand>()
    private var versie: Pair<Int, String>? = null

    /** What Drive holds now, in the order it arrived. */
    val drive: List<DriveBestand> @Synchronized get() = bestanden.toList()

    /** Empties Drive and serves the update file as written again. */
    @Synchronized
    fun reset() {
        bestanden.clear()
        versie = null
    }

    /** Serves the update file with this versionCode and versionName until reset. */
    @Synchronized
    fun zetVersie(code: Int, naam: String) {
        versie = code to naam
    }

    /**
     * Starts the server once per JVM; call it in every test. Robolectric loads this object once per
     * sandbox class loader, but the port can be bound only once, so the server forwards to a
     * handler kept in the system properties (JDK classes are shared by all loaders). Each call
     * points that at the caller's copy, whose Drive, update version and DriveToegang its test sees.
     */
    fun start() {
        @Suppress("UNCHECKED_CAST")
        val wissel = System.getProperties().computeIfAbsent("widd.stubserver") { AtomicReference<HttpHandler>() } as AtomicReference<HttpHandler>
        synchronized(wissel) {
            if (wissel.get() == null) luister(wissel)
            wissel.set(HttpHandler { beantwoord(it) })
        }
    }

    private fun luister(wissel: AtomicReference<HttpHandler>) {
        // The build makes one PKCS12 store and trusts it; the server presents its key from it.
        val pad = checkNotNull(System.getProperty("javax.net.ssl.trustStore")) { "javax.net.ssl.trustStore is not set" }
        val wachtwoord = "changeit".toCharArray()
        val sleutels = KeyStore.getInstance("PKCS12").apply { File(pad).inputStream().use { load(it, wachtwoord) } }
        val beheer = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(sleutels, wachtwoord) }
        val tls = SSLContext.getInstance("TLS").apply { init(beheer.keyManagers, null, null) }
        HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { wissel.get().handle(it) }
            start()
        }
    }

    private fun beantwoord(ex: HttpExchange) {
        val (status, tekst) = try {
            200 to route(ex)
        } catch (e: Exception) {
            val status = when (e) { is HttpFout -> e.status; is IOException -> 500; else -> 400 }
            status to JSONObject().put("error", JSONObject().put("code", status).put("message", e.message.orEmpty())).toString()
        }
        val bytes = tekst.toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=UTF-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): String {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        if (host == "www.googleapis.com") return drive(ex)
        val bestand = mapOf("platform.example/app/bedrijven.json" to "bedrijven.json", "updates.example/app/versie.json" to "versie.json")["$host${ex.requestURI.path}"]
            ?: throw HttpFout(404, "Not Found")
        if (ex.requestMethod != "GET") throw HttpFout(405, "Method Not Allowed")
        // Read on every request, so an edited data file counts at once.
        val tekst = File(System.getProperty("widd.stubs", "stubs"), "server/$bestand").readText()
        val (code, naam) = synchronized(this) { versie }?.takeIf { bestand == "versie.json" } ?: return tekst
        return JSONObject(tekst).put("versionCode", code).put("versionName", naam).toString()
    }

    private fun drive(ex: HttpExchange): String {
        val body = ex.requestBody.readBytes()
        val kop = ex.requestHeaders.getFirst("Authorization").orEmpty()
        // Only tokens the sign-in stand-in handed out and didn't revoke are let in, as at Google.
        if (!kop.startsWith("Bearer ") || !DriveToegang.geldig(kop.removePrefix("Bearer "))) throw HttpFout(401, "Request had invalid authentication credentials.")
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        return when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "GET /drive/v3/files" -> lijst(query["q"].orEmpty(), query["pageSize"]?.toInt() ?: 100)
            "POST /drive/v3/files" -> bewaar(JSONObject(body.decodeToString()), null, "application/octet-stream")
            "POST /upload/drive/v3/files" -> {
                if (query["uploadType"] != "multipart") throw HttpFout(400, "Only uploadType=multipart is served here")
                multipart(ex.requestHeaders.getFirst("Content-Type").orEmpty(), body)
            }
            else -> throw HttpFout(404, "Not Found")
        }
    }

    // The query terms the app sends; anything else in q is refused, as Drive refuses a bad query.
    private val term = Regex("""trashed = (true|false)|mimeType = '([^']*)'|appProperties has \{ key='([^']*)' and value='([^']*)' \}""")

    private fun lijst(q: String, aantal: Int): String {
        require(q.replace(term, "").split(" and ").all { it.isBlank() }) { "Invalid Value: q" }
        val voorwaarden = term.findAll(q).map { m ->
            val (weg, mime, sleutel, waarde) = m.destructured
            when {
                // Nothing is ever trashed here: the app never deletes.
                weg.isNotEmpty() -> { _: DriveBestand -> weg == "false" }
                m.value.startsWith("mimeType") -> { b: DriveBestand -> b.mimeType == mime }
                else -> { b: DriveBestand -> b.appProperties[sleutel] == waarde }
            }
        }.toList()
        val gevonden = drive.filter { b -> voorwaarden.all { it(b) } }.take(aantal)
        return JSONObject().put("files", JSONArray(gevonden.map(::beschrijving))).toString()
    }

    private fun multipart(contentType: String, body: ByteArray): String {
        val grens = Regex("""boundary="?([^";]+)"?""").find(contentType)?.groupValues?.get(1)
        require(contentType.startsWith("multipart/related") && grens != null) { "Expected multipart/related with a boundary" }
        // ISO-8859-1 maps each byte to one char and back, so the binary content part survives.
        val delen = ("\r\n" + String(body, Charsets.ISO_8859_1)).split("\r\n--$grens")
        require(delen.size == 4 && delen[0].isEmpty() && delen[3].startsWith("--")) { "Expected a metadata part and a media part" }
        val (meta, media) = delen.subList(1, 3).map { deel ->
            require("\r\n\r\n" in deel) { "Malformed part" }
            deel.substringBefore("\r\n\r\n") to deel.substringAfter("\r\n\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        val mediaType = Regex("""(?i)content-type:\s*([^\r\n]+)""").find(media.first)?.groupValues?.get(1) ?: "application/octet-stream"
        return bewaar(JSONObject(meta.second.decodeToString()), media.second, mediaType)
    }

    @Synchronized
    private fun bewaar(metadata: JSONObject, inhoud: ByteArray?, standaardType: String): String {
        val ouders = metadata.optJSONArray("parents")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
        if (ouders.any { o -> bestanden.none { it.id == o && it.mimeType == MAP } }) throw HttpFout(404, "File not found: parent")
        val eigenschappen = metadata.optJSONObject("appProperties")?.let { o -> o.keys().asSequence().associateWith { o.getString(it) } }.orEmpty()
        val bestand = DriveBestand(
            UUID.randomUUID().toString().replace("-", ""),
            metadata.optString("name", "Untitled"),
            metadata.optString("mimeType", standaardType),
            ouders,
            eigenschappen,
            inhoud,
        )
        bestanden += bestand
        return beschrijving(bestand).toString()
    }

    private fun beschrijving(b: DriveBestand) = JSONObject().put("id", b.id).put("name", b.naam).put("mimeType", b.mimeType)
}
