/*
 * Calls Discovery directly, without any activity, against servers on the loopback address. The
 * first test checks that probe tells a Workfolio server from another HTTP server and from a closed
 * port, and that info trims the portal. The second checks how the online directory list is
 * filtered and ordered. Servers are stopped, and the directory property cleared, in finally
 * blocks, so a failed assertion does not leave them running.
 */
package ke.co.lumentech.workfolio

import ke.co.lumentech.workfolio.stubs.DirectoryServer
import ke.co.lumentech.workfolio.stubs.WorkfolioServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DiscoveryTest {

    @Test
    fun probeAndInfoTellWorkfolioFromOtherServers() = runBlocking {
        // The portal is given with spaces around it, and info must return it trimmed.
        val school = WorkfolioServer("127.0.0.1", 0, "Hill School", " http://portal.example ")
        val bare = WorkfolioServer("127.0.0.1", 0, "Workfolio", "")
        val other = DirectoryServer("127.0.0.1", 0, emptyList())
        try {
            assertEquals(Discovery.Probe.WORKFOLIO, Discovery.probe(school.url()))
            assertEquals(Discovery.Probe.NOT_WORKFOLIO, Discovery.probe(other.url()))
            assertEquals(Discovery.Probe.UNREACHABLE, Discovery.probe(closedAddress()))

            assertEquals(Discovery.Info("Hill School", "http://portal.example"), Discovery.info(school.url()))
            // The bare product name counts as no name.
            assertEquals(Discovery.Info(null, ""), Discovery.info(bare.url()))
            // A server that is not Workfolio yields no info at all.
            assertNull(Discovery.info(other.url()))
        } finally {
            listOf(school::stop, bare::stop, other::stop).forEach { it() }
        }
    }

    @Test
    fun onlineListKeepsHttpPortalsSortedByName() = runBlocking {
        // The https and http entries are kept, with valley's trailing slash removed; the mailto
        // portal drops Hill School from the list.
        val directory = DirectoryServer(
            "127.0.0.1", 0,
            listOf("valley college|VAL|https://valley.example/", "Hill School|HILL|mailto:hill@example", "Bay Academy|BAY|http://bay.example"),
        )
        System.setProperty("workfolio.directory", directory.url())
        try {
            assertEquals(
                listOf(
                    Discovery.Online("Bay Academy", "BAY", "http://bay.example"),
                    Discovery.Online("valley college", "VAL", "https://valley.example"),
                ),
                Discovery.onlineInstitutions(),
            )
        } finally {
            System.clearProperty("workfolio.directory")
            directory.stop()
        }
    }
}
