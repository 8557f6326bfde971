/*
 * Drives ConnectActivity under Robolectric against local servers and checks each way of choosing
 * one: a stored server, a typed address, a scanned code, the online directory and switch mode.
 * Servers are created through helpers that register their stop functions. tearDown runs those and
 * clears the directory property, so nothing carries over into the next test. A check counts as
 * finished once the activity is finishing or the connect button is enabled again. Success means
 * the activity finishes after starting MainActivity.
 */
package ke.co.lumentech.workfolio

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AlertDialog
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import ke.co.lumentech.workfolio.stubs.DirectoryServer
import ke.co.lumentech.workfolio.stubs.WorkfolioServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConnectActivityTest {

    /**
     * Stop actions for every server started in the current test, run in tearDown.
     */
    private val stops = mutableListOf<() -> Unit>()

    @After
    fun tearDown() {
        stops.forEach { it() }
        // Some tests point the directory at their own server through this property; clearing it
        // keeps that setting out of later tests.
        System.clearProperty("workfolio.directory")
    }

    private fun workfolio(name: String, portal: String = "") =
        WorkfolioServer("127.0.0.1", 0, name, portal).also { stops += it::stop }

    private fun directory(vararg institutions: String) =
        DirectoryServer("127.0.0.1", 0, institutions.toList()).also { stops += it::stop }

    private val ConnectActivity.status get() = binding.status.text.toString()

    /**
     * A successful check finishes the activity, while a failed one re-enables the connect button,
     * so waiting for either covers both outcomes.
     */
    private fun waitForAnswer(activity: ConnectActivity) =
        waitUntil("the check to end") { activity.isFinishing || activity.binding.connectButton.isEnabled }

    private fun assertOpenedMainScreen(activity: Activity) {
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun startWithoutServerShowsConnectScreenAndSearches() {
        val activity = launchConnect(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        assertFalse(activity.isFinishing)
        // This machine has no site-local address, so the search that starts at once says so.
        assertEquals(context.getString(R.string.not_on_wifi), activity.status)
    }

    @Test
    fun startWithStoredServerOpensMainScreen() {
        // No server is started for this address, so opening the main screen depends only on what
        // was stored.
        storeServer("http://127.0.0.1:8080", "Hill School", "")
        assertOpenedMainScreen(launchConnect())
    }

    @Test
    fun typedAddressIsCheckedAndStored() {
        val server = workfolio("Hill School", "http://portal.example/")
        val activity = launchConnect()
        // The address is typed as host:port with a trailing slash; the status and the stored URL
        // both show server.url(), so the scheme is added and the slash dropped.
        activity.binding.addressInput.setText(server.url().removePrefix("http://") + "/")
        activity.binding.connectButton.performClick()
        // Connect and the online search stay disabled while the check runs.
        assertFalse(activity.binding.connectButton.isEnabled)
        assertFalse(activity.binding.onlineButton.isEnabled)
        assertEquals(context.getString(R.string.checking, server.url()), activity.status)
        waitForAnswer(activity)
        assertOpenedMainScreen(activity)
        assertEquals(server.url(), ServerStore.serverUrl(context))
        assertEquals("Hill School", ServerStore.serverName(context))
        // The portal is stored without the trailing slash it was given.
        assertEquals("http://portal.example", ServerStore.portalUrl(context))
    }

    @Test
    fun typedAddressErrors() {
        val activity = launchConnect()
        // Pressing Go on an empty field reports the error at once, without starting a check.
        activity.binding.addressInput.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals(context.getString(R.string.enter_address_first), activity.status)

        // A directory server answers HTTP but is not a Workfolio server, which gives not_workfolio
        // rather than unreachable.
        val other = directory().url()
        activity.binding.addressInput.setText(other)
        activity.binding.addressInput.onEditorAction(EditorInfo.IME_ACTION_GO)
        waitForAnswer(activity)
        assertEquals(context.getString(R.string.not_workfolio, other), activity.status)

        val nothing = closedAddress()
        activity.binding.addressInput.setText(nothing)
        activity.binding.connectButton.performClick()
        waitForAnswer(activity)
        assertEquals(context.getString(R.string.unreachable, nothing), activity.status)
        assertFalse(activity.isFinishing)
        // After a failed check, find and scan are usable again.
        assertTrue(activity.binding.findButton.isEnabled && activity.binding.scanButton.isEnabled)
    }

    @Test
    fun scannedCodeConnectsOnlyWhenItIsAnAddress() {
        val server = workfolio("Hill School")
        val activity = launchConnect()
        // Presses scan, takes the CaptureActivity intent started for a result and answers it with
        // the given text as the scanned result.
        fun scan(text: String) {
            activity.binding.scanButton.performClick()
            val scanner = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(CaptureActivity::class.java.name, scanner.component?.className)
            shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
        }
        // Text that is not an address is rejected at once with scan_not_address, and no check
        // starts.
        scan("Welcome to Hill School")
        assertEquals(context.getString(R.string.scan_not_address), activity.status)
        scan(server.url())
        waitForAnswer(activity)
        assertOpenedMainScreen(activity)
        assertEquals(server.url(), ServerStore.serverUrl(context))
    }

    @Test
    fun scannerThatCannotStartIsReported() {
        // With activity checking on, Robolectric throws when asked to start an activity that does
        // not resolve; removing CaptureActivity makes the scanner fail that way.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        shadowOf(context.packageManager).removeActivity(ComponentName(context, CaptureActivity::class.java))
        val activity = launchConnect()
        activity.binding.scanButton.performClick()
        assertEquals(context.getString(R.string.scan_needs_camera), activity.status)
    }

    @Test
    fun onlineDirectoryListsInstitutionsAndConnectsToThePick() {
        val school = workfolio("Hill School")
        // Entries are name|code|url. The ftp entry is dropped and the rest are listed by name.
        // Hill School's URL carries a trailing slash that must not reach the store.
        System.setProperty(
            "workfolio.directory",
            directory("Valley College|VAL|ftp://valley.example", "Hill School|HILL|${school.url()}/", "Bay Academy|BAY|http://bay.example").url(),
        )
        val activity = launchConnect()
        activity.binding.onlineButton.performClick()
        assertEquals(context.getString(R.string.online_looking), activity.status)
        waitUntil("the institution list") { ShadowDialog.getLatestDialog() != null }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals(
            listOf("Bay Academy  (BAY)", "Hill School  (HILL)"),
            (0 until list.adapter.count).map { list.adapter.getItem(it).toString() },
        )
        // Position 1 in the sorted list is Hill School, the only entry with a live server behind
        // it.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        waitForAnswer(activity)
        assertOpenedMainScreen(activity)
        assertEquals(school.url(), ServerStore.serverUrl(context))
    }

    @Test
    fun onlineDirectoryErrors() {
        val activity = launchConnect()
        // A closed port and a server that is not a directory both read as no internet, while an
        // empty directory reads as none found; one activity is reused, so each round also needs
        // the online button to come back.
        for ((dir, message) in listOf(
            closedAddress() to R.string.online_no_internet,
            workfolio("Not a directory").url() to R.string.online_no_internet,
            directory().url() to R.string.online_none,
        )) {
            System.setProperty("workfolio.directory", dir)
            activity.binding.onlineButton.performClick()
            waitUntil("the directory's answer") { activity.binding.onlineButton.isEnabled }
            assertEquals(context.getString(message), activity.status)
        }
        // No institution dialog opens in any of the three cases.
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun switchModeKeepsTheCurrentServer() {
        storeServer("http://10.1.2.3:8080", "Hill School", "http://portal.example")
        val switching = Intent(context, ConnectActivity::class.java).putExtra(ConnectActivity.EXTRA_SWITCH, true)
        // Both the cancel button and the back gesture must return to the main screen with the
        // stored server and portal left as they were.
        for (leave in listOf<(ConnectActivity) -> Unit>(
            { it.binding.cancelButton.performClick() },
            { it.onBackPressedDispatcher.onBackPressed() },
        )) {
            val activity = launchConnect(switching)
            assertTrue(activity.binding.cancelButton.isShown)
            assertEquals(context.getString(R.string.keep_current_server, "Hill School"), activity.binding.cancelButton.text.toString())
            // The address field is filled in with the current server, without its scheme.
            assertEquals("10.1.2.3:8080", activity.binding.addressInput.text.toString())
            leave(activity)
            assertOpenedMainScreen(activity)
            assertEquals("http://10.1.2.3:8080", ServerStore.serverUrl(context))
            assertEquals("http://portal.example", ServerStore.portalUrl(context))
        }
    }
}
