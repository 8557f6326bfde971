package ke.co.lumentech.workfolio

import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URL
import java.util.Collections

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore

import org.json.JSONObject

/**
 * Discovery of Workfolio installations.
 *
 * Local discovery sweeps each site-local /24 subnet for an open :8080 and
 * verifies a real Workfolio by fingerprinting its home page over plain HTTP.
 *
 * Online discovery asks the public find_institution directory API and lists
 * every institution that has an http(s) portal URL.
 */
object Discovery {

    private const val PORT = 8080

    // ── Local ────────────────────────────────────────────────────────────

    data class Found(val url: String, val name: String)

    /** Site-local IPv4 addresses of interfaces that are up. Empty on failure. */
    fun localAddresses(): List<Inet4Address> = try {
        // Any failure here, including no interfaces at all, is caught below and gives an empty
        // list.
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .flatMap { Collections.list(it.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .filter { it.isSiteLocalAddress }
    } catch (e: Throwable) {
        emptyList()
    }

    /** Sweep every /24 this device sits in for a real Workfolio. */
    suspend fun find(): List<Found> = withContext(Dispatchers.IO) {
        val prefixes = localAddresses().map { it.hostAddress.substringBeforeLast('.') }.distinct()
        if (prefixes.isEmpty()) return@withContext emptyList()
        // All 254 coroutines per prefix are created up front, but only 64 hold a socket or HTTP
        // request at once.
        val gate = Semaphore(64) // bounds the number of concurrent sockets
        coroutineScope {
            prefixes.flatMap { p ->
                (1..254).map { i ->
                    async {
                        // Acquire stays outside the try so release only runs once a permit is
                        // held. A coroutine cancelled while waiting must not release a permit it
                        // never got.
                        gate.acquire()
                        try {
                            val base = "http://$p.$i:$PORT"
                            // A cheap TCP check first, so the slower HTTP probe only runs on hosts
                            // with the port open.
                            if (!portOpen("$p.$i", PORT, 350)) return@async null
                            if (probe(base) != Probe.WORKFOLIO) return@async null
                            Found(base, institutionName(base) ?: "Workfolio")
                        } finally {
                            gate.release()
                        }
                    }
                }
            }.awaitAll().filterNotNull()
        }
    }

    private fun portOpen(host: String, port: Int, timeoutMs: Int): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs); true }
    } catch (e: Throwable) {
        false
    }

    enum class Probe { WORKFOLIO, NOT_WORKFOLIO, UNREACHABLE }

    /** Fingerprint: "Workfolio" anywhere in the home page. */
    suspend fun probe(baseUrl: String): Probe = withContext(Dispatchers.IO) {
        val body = fetch("$baseUrl/", timeoutMs = 2500) ?: return@withContext Probe.UNREACHABLE
        if (body.contains("Workfolio", ignoreCase = true)) Probe.WORKFOLIO else Probe.NOT_WORKFOLIO
    }

    data class Info(val name: String?, val portalUrl: String)

    /** The server's own self-description — name + public portal link. */
    suspend fun info(baseUrl: String): Info? = withContext(Dispatchers.IO) {
        val body = fetch("$baseUrl/api/app_info.php", timeoutMs = 4000) ?: return@withContext null
        try {
            val j = JSONObject(body)
            // optString gives "" for a missing key, so responses without the exact lowercase
            // marker are rejected.
            if (j.optString("app") != "workfolio") return@withContext null
            // The bare product name counts as no name.
            val nm = j.optString("name").let { if (it.isBlank() || it.equals("Workfolio", true)) null else it }
            Info(nm, j.optString("portalUrl").trim())
        } catch (e: Throwable) {
            null
        }
    }

    /** Best-effort public name from the page title; null → caller uses a fallback. */
    private fun institutionName(baseUrl: String): String? {
        val html = fetch("$baseUrl/public/", timeoutMs = 2000) ?: return null
        return Regex("<title>([^<]+)</title>", RegexOption.IGNORE_CASE)
            .find(html)?.groupValues?.get(1)?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("Workfolio", true) }
    }

    // ── Online (directory) ───────────────────────────────────────────────

    /**
     * Registry directories to ask, tried in order. The system property workfolio.directory,
     * when set, names the one directory to ask instead.
     */
    private val DIRECTORIES: List<String>
        get() = System.getProperty("workfolio.directory")?.let { listOf(it) } ?: listOf(
            "https://directory.example",
            "https://directory-mirror.example",
        )

    data class Online(val name: String, val code: String, val url: String)

    /**
     * Every installation live online, from the public find_institution
     * registry. Returns null only when every registry is unreachable or
     * malformed. Empty list means the registry works but has nothing yet.
     */
    suspend fun onlineInstitutions(): List<Online>? = withContext(Dispatchers.IO) {
        for (dir in DIRECTORIES) {
            val body = fetch(
                "$dir/api/find_institution.php?all=1",
                timeoutMs = 8000,
                maxBytes = 500 * 1024,
            ) ?: continue
            val parsed = try {
                // A missing "institutions" array throws and is treated as malformed.
                val arr = JSONObject(body).getJSONArray("institutions")
                (0 until arr.length()).map { arr.getJSONObject(it) }
                    // Only entries with an http(s) portal URL are listed.
                    .filter { it.optString("portalUrl").startsWith("http") }
                    .map {
                        Online(
                            name = it.optString("name"),
                            code = it.optString("code"),
                            url = it.optString("portalUrl").trimEnd('/'),
                        )
                    }
                    .sortedBy { it.name.lowercase() }
            } catch (e: Throwable) {
                null
            }
            // The first directory that parses wins, even with an empty list. Only fetch or parse
            // failures move on to the next one.
            if (parsed != null) return@withContext parsed
        }
        null // every configured directory was unreachable/malformed
    }

    // ── HTTP ─────────────────────────────────────────────────────────────

    private fun fetch(url: String, timeoutMs: Int, maxBytes: Int = 16 * 1024): String? = try {
        val con = URL(url).openConnection() as HttpURLConnection
        con.connectTimeout = timeoutMs
        con.readTimeout = timeoutMs
        con.instanceFollowRedirects = true
        try {
            // A 3xx still counts as success. A redirect that is not followed, such as http to
            // https, returns the redirect's own body.
            if (con.responseCode !in 200..399) {
                null
            } else {
                val out = StringBuilder()
                con.inputStream.bufferedReader().use { r ->
                    val buf = CharArray(8192)
                    // The cap counts characters, not bytes. Each read is shortened so the result
                    // never exceeds maxBytes, 16384 by default.
                    while (out.length < maxBytes) {
                        val n = r.read(buf, 0, minOf(buf.size, maxBytes - out.length))
                        // read() returns -1 at end of stream.
                        if (n <= 0) break
                        out.append(buf, 0, n)
                    }
                }
                out.toString()
            }
        } finally {
            con.disconnect()
        }
    } catch (e: Throwable) {
        null
    }
}
