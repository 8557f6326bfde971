/*
 * Shared Robolectric helpers: the application context, polling the main looper while background
 * coroutines finish, storing a checked server, and launching the connect screen.
 */
package ke.co.lumentech.workfolio

import android.content.Context
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * A getter, so each use returns the application of the test now running.
 */
val context: Context get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until the condition holds: the app's coroutines do their I/O off it. */
fun waitUntil(what: String = "condition", timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Queued main-looper work runs before each check. fail throws and so ends the loop, and
        // the 20 ms sleep lets background threads move on.
        idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Stores a server the way the connect screen does once it has checked it. */
fun storeServer(url: String, name: String?, portal: String) {
    // setServer comes first because switching to another server drops the stored portal, which
    // setInfo then sets.
    ServerStore.setServer(context, url, name)
    ServerStore.setInfo(context, name, portal)
}

/** An address on this machine where nothing listens. */
fun closedAddress(): String = java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())
    .use { "http://127.0.0.1:${it.localPort}" }

/**
 * Starts the connect screen, whose local search sweeps every site-local /24 this machine sits
 * in: only the tests' own network (scripts/test-lan.sh) may be there.
 */
fun launchConnect(intent: Intent = Intent(context, ConnectActivity::class.java)): ConnectActivity {
    // Any site-local address outside 10.77.0.x fails the test before the sweep can reach that
    // network.
    val others = Discovery.localAddresses().filterNot { it.hostAddress!!.startsWith("10.77.0.") }
    assertTrue("this machine sits in another site-local network: $others", others.isEmpty())
    // setup() carries the activity through create, start and resume.
    return Robolectric.buildActivity(ConnectActivity::class.java, intent).setup().get()
}
