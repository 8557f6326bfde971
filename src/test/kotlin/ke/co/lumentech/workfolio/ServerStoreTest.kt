/*
 * Checks how ServerStore cleans typed server addresses and when a stored portal address survives
 * changes to the server and its info.
 */
package ke.co.lumentech.workfolio

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the application behind the shared context property.
 */
@RunWith(RobolectricTestRunner::class)
class ServerStoreTest {

    @Test
    fun normaliseMakesAServerRoot() {
        mapOf(
            "localhost" to "http://localhost:8080",
            "localhost/" to "http://localhost:8080",
            "http://host:8080/" to "http://host:8080",
            " school.example:9000/index.php?page=1#top " to "http://school.example:9000",
            "https://school.example/landing" to "https://school.example",
            "10.0.0.5/workfolio" to "http://10.0.0.5/workfolio",
            "   " to "",
        ).forEach { (typed, root) -> assertEquals(typed, root, ServerStore.normalise(typed)) }
    }

    @Test
    fun storedPortalRules() {
        // The portal is trimmed and loses its trailing slash.
        storeServer("http://school.example:8080", "Hill School", " http://portal.example/ ")
        assertEquals("http://portal.example", ServerStore.portalUrl(context))

        // The same server again keeps its portal; another server drops it.
        ServerStore.setServer(context, "HTTP://school.example:8080/", null)
        assertEquals("http://portal.example", ServerStore.portalUrl(context))
        assertEquals("Workfolio", ServerStore.serverName(context))
        ServerStore.setServer(context, "other.example", "Other")
        assertEquals("", ServerStore.portalUrl(context))

        // A portal that is the server itself, or not http(s), is no portal.
        ServerStore.setInfo(context, null, "http://other.example:8080")
        assertEquals("", ServerStore.portalUrl(context))
        ServerStore.setInfo(context, null, "http://portal.example")
        // The later schemeless portal replaces the good one, and an empty name leaves Other in
        // place.
        ServerStore.setInfo(context, "", "portal.example")
        assertEquals("", ServerStore.portalUrl(context))
        assertEquals("Other", ServerStore.serverName(context))
    }
}
