package ke.co.lumentech.workfolio

import android.content.Context
import android.content.SharedPreferences

/**
 * Stores the chosen server instance; there is no default URL.
 */
object ServerStore {
    private const val PREFS = "workfolio"
    private const val KEY_URL = "serverUrl"
    private const val KEY_NAME = "serverName"
    private const val KEY_PORTAL = "portalUrl"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun serverUrl(context: Context): String =
        prefs(context).getString(KEY_URL, null) ?: ""

    fun serverName(context: Context): String =
        prefs(context).getString(KEY_NAME, null)?.takeIf { it.isNotBlank() } ?: "Workfolio"

    fun hasChosenServer(context: Context): Boolean = serverUrl(context).isNotBlank()

    /**
     * The stored portal URL, or empty when it is unset or the same as the
     * server URL.
     */
    fun portalUrl(context: Context): String =
        prefs(context).getString(KEY_PORTAL, null)?.takeIf {
            it.isNotBlank() && !it.equals(serverUrl(context), ignoreCase = true)
        } ?: ""

    fun setServer(context: Context, url: String, name: String?) {
        val clean = normalise(url)
        val sameServer = clean.equals(serverUrl(context), ignoreCase = true)
        prefs(context).edit()
            .putString(KEY_URL, clean)
            .putString(KEY_NAME, name ?: "Workfolio")
            // Drop the stored portal when the server changes
            .apply { if (!sameServer) remove(KEY_PORTAL) }
            .apply()
    }

    /** Stores the server name and portal URL, when given. */
    fun setInfo(context: Context, name: String?, portalUrl: String?) {
        prefs(context).edit()
            .apply { if (!name.isNullOrBlank()) putString(KEY_NAME, name) }
            .apply {
                if (portalUrl != null) {
                    val p = portalUrl.trim().trimEnd('/')
                    // Only keep http(s) addresses
                    if (p.startsWith("http://", true) || p.startsWith("https://", true)) {
                        putString(KEY_PORTAL, p)
                    } else {
                        remove(KEY_PORTAL)
                    }
                }
            }
            .apply()
    }

    /**
     * Make the input into a usable server root: drops any query string or
     * fragment and a trailing landing page, and adds a scheme when missing.
     */
    fun normalise(raw: String): String {
        var url = raw.trim()
            .substringBefore('?')
            .substringBefore('#')
            .trimEnd('/')
        if (url.isEmpty()) return url

        // Accept a deep link to the landing page as well as a bare root URL
        url = url
            .removeSuffix("/index.php")
            .removeSuffix("/landing.php")
            .removeSuffix("/landing")

        if (!url.startsWith("http://", ignoreCase = true) &&
            !url.startsWith("https://", ignoreCase = true)
        ) {
            // A bare host without a port or path gets the default port 8080
            val hostPort = url.substringBefore('/')
            if (!hostPort.contains(':') && !url.contains('/')) {
                url = "$url:8080"
            }
            url = "http://$url"
        }
        return url
    }
}
