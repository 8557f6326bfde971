/*
 * Checks the LAN sweep against a server reachable only on a separate network. scripts/test-lan.sh
 * brings that network up once before the class and takes it down after. The test starts a
 * WorkfolioServer process inside the wf-lan namespace through ip netns exec. The first sweep must
 * find nothing. The second runs after the server accepts connections and must list it, and tapping
 * the entry must store that server and open MainActivity.
 */
package ke.co.lumentech.workfolio

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 4 on the tests' own network: 10.77.0.0/24, with a server stand-in at 10.77.0.1:8080. */
@RunWith(RobolectricTestRunner::class)
class LanSweepTest {

    companion object {
        private fun lan(action: String) {
            // The script's output goes to the test's own console, and a non-zero exit fails with
            // the command named in the message.
            val done = ProcessBuilder("bash", "scripts/test-lan.sh", action).inheritIO().start().waitFor()
            assertEquals("scripts/test-lan.sh $action", 0, done)
        }

        @BeforeClass @JvmStatic fun up() = lan("up")

        @AfterClass @JvmStatic fun down() = lan("down")
    }

    @Test
    fun sweepFindsTheServerAndConnectsOnTap() {
        val activity = launchConnect()
        waitUntil("the first sweep") { activity.binding.findButton.isEnabled }
        assertEquals(context.getString(R.string.no_servers_found), activity.binding.status.text.toString())

        // The child process uses the same Java runtime as the tests and runs from the compiled
        // test classes.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val server = ProcessBuilder(
            "ip", "netns", "exec", "wf-lan", java, "-cp", "target/test-classes",
            "ke.co.lumentech.workfolio.stubs.WorkfolioServer", "--host", "10.77.0.1", "--name", "Lan School",
        ).inheritIO().start()
        try {
            // Polls a plain TCP connect with a 200 ms timeout until the process is listening, so
            // the second sweep cannot run before the server is up.
            waitUntil("the stand-in on 10.77.0.1:8080") {
                runCatching { Socket().use { it.connect(InetSocketAddress("10.77.0.1", 8080), 200) } }.isSuccess
            }
            activity.binding.findButton.performClick()
            assertEquals(context.getString(R.string.looking_for_servers), activity.binding.status.text.toString())
            waitUntil("the second sweep") { activity.binding.findButton.isEnabled }
            assertEquals(context.resources.getQuantityString(R.plurals.servers_found, 1, 1), activity.binding.status.text.toString())
            val list = activity.binding.serverList
            // Each entry shows the server's name and its host:port on two lines.
            assertEquals("Lan School\n10.77.0.1:8080", list.adapter.getItem(0))

            list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
            waitUntil("the check") { activity.isFinishing || activity.binding.connectButton.isEnabled }
            assertTrue(activity.isFinishing)
            assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
            assertEquals("http://10.77.0.1:8080", ServerStore.serverUrl(context))
            assertEquals("Lan School", ServerStore.serverName(context))
        } finally {
            // The process is destroyed and awaited before the class takes the network down.
            server.destroy()
            server.waitFor()
        }
    }
}
