/*
 * Exercises MainActivity under Robolectric. It covers which page the WebView loads, falling back
 * between the school server and its portal, the offline view and the menu. It also covers the
 * WebView hooks for files, camera, page permissions, downloads, printing, links and back. Most
 * tests store a server, start a WorkfolioServer that reports the portal, launch the activity and
 * then act through the Robolectric shadows of the WebView, its clients and the activity. Load
 * failures are produced by calling the WebViewClient's onReceivedError directly. Pages, toasts and
 * dialogs are read back from the shadows.
 */
package ke.co.lumentech.workfolio

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ke.co.lumentech.workfolio.stubs.WorkfolioServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The portal every live server reports; the stored portal may differ from it.
     */
    private val portal = "http://portal.example"
    /**
     * Kept so tearDown can stop whichever server the test started.
     */
    private var server: WorkfolioServer? = null

    @After
    fun tearDown() {
        server?.stop()
    }

    /** A live server stand-in, stored as the connect screen stores it. */
    private fun liveServer(name: String = "Hill School", storedPortal: String = portal): String {
        // The server always reports the class portal, while storedPortal is what the app starts
        // with, so a test can watch the stored value being refreshed.
        val s = WorkfolioServer("127.0.0.1", 0, name, portal).also { server = it }
        storeServer(s.url(), name, storedPortal)
        return s.url()
    }

    /**
     * The controller is returned instead of the activity, so the rotation test can recreate it.
     */
    private fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup()

    private val Activity.web get() = findViewById<WebView>(R.id.webView)!!
    /**
     * The URL most recently handed to the WebView's loadUrl, as the shadow records it.
     */
    private val Activity.loaded get() = shadowOf(web).lastLoadedUrl
    private val Activity.subtitle get() = (this as MainActivity).supportActionBar!!.subtitle.toString()
    private fun Activity.view(id: Int) = findViewById<View>(id)!!

    private fun waitForPage(activity: Activity, url: String) = waitUntil("$url to load") { activity.loaded == url }

    /**
     * A minimal GET request; mainFrame decides whether a failure concerns the page itself or only
     * one of its resources.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Reports a refused connection for the page last loaded, through the same callback the WebView
     * uses on a network error.
     */
    private fun failLoad(activity: Activity, mainFrame: Boolean = true) =
        shadowOf(activity.web).webViewClient.onReceivedError(
            activity.web, request(activity.loaded, mainFrame),
            object : WebResourceError() {
                override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
                override fun getDescription() = "connection refused"
            },
        )

    private fun offlineText(activity: Activity) = activity.findViewById<TextView>(R.id.offlineBody)!!.text.toString()

    @Test
    fun showsTheStoredServerAndRefreshesItsInfo() {
        val url = liveServer(storedPortal = "")
        // Stale cached values, which the launch must replace with what the server reports.
        ServerStore.setInfo(context, "Old name", null)
        val activity = launch().get()
        // The page loaded is the stored URL with a trailing slash.
        assertEquals("$url/", activity.loaded)
        waitUntil("the server's app_info") { ServerStore.portalUrl(context) == portal }
        assertEquals("Hill School", activity.supportActionBar!!.title)
        // The subtitle shows the server address without its scheme.
        assertEquals(url.removePrefix("http://"), activity.subtitle)
    }

    @Test
    fun portalLoadsWhenTheServerIsDown() {
        // Nothing listens at the stored address, so the probe fails and the portal is loaded
        // instead.
        storeServer(closedAddress(), "Hill School", portal)
        val activity = launch().get()
        // The progress bar is up while the server is being probed.
        assertTrue(activity.view(R.id.progress).isShown)
        waitForPage(activity, "$portal/")
        assertEquals(context.getString(R.string.switched_to_portal), ShadowToast.getTextOfLatestToast())
        // On the portal, the subtitle is the portal host followed by the on_portal label.
        assertEquals("portal.example · ${context.getString(R.string.on_portal)}", activity.subtitle)
    }

    @Test
    fun failedLoadFallsBackToPortalThenShowsOffline() {
        val url = liveServer()
        val activity = launch().get()
        waitForPage(activity, "$url/")
        // A failed sub-resource leaves the page where it is.
        failLoad(activity, mainFrame = false)
        assertEquals("$url/", activity.loaded)

        // A main-frame failure on the school server falls back to the portal, with a toast.
        failLoad(activity)
        assertEquals("$portal/", activity.loaded)
        assertEquals(context.getString(R.string.switched_to_portal), ShadowToast.getTextOfLatestToast())
        // Failing again on the portal leaves nothing to fall back to, so the offline view shows,
        // without the use-portal button.
        failLoad(activity)
        assertTrue(activity.view(R.id.offlineView).isShown)
        assertEquals(context.getString(R.string.offline_body), offlineText(activity))
        assertFalse(activity.view(R.id.usePortalButton).isShown)

        // Retry probes again and goes back to the live school server.
        activity.view(R.id.retryButton).performClick()
        waitForPage(activity, "$url/")
        assertEquals(context.getString(R.string.switched_to_school), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.view(R.id.offlineView).isShown)
    }

    @Test
    fun schoolServerChosenByHandShowsOfflineWithPortalButton() {
        val url = liveServer()
        val activity = launch().get()
        waitForPage(activity, "$url/")
        // Toggling to the portal and back makes the school server a chosen source, so a later
        // failure does not switch by itself; the offline view offers the portal instead.
        shadowOf(activity).clickMenuItem(R.id.action_toggle_source)
        shadowOf(activity).clickMenuItem(R.id.action_toggle_source)
        assertEquals("$url/", activity.loaded)
        failLoad(activity)
        assertEquals(context.getString(R.string.offline_body_portal), offlineText(activity))
        assertTrue(activity.view(R.id.usePortalButton).isShown)
        activity.view(R.id.usePortalButton).performClick()
        assertEquals("$portal/", activity.loaded)
        assertFalse(activity.view(R.id.offlineView).isShown)
    }

    @Test
    fun withoutPortalNoToggleAndOfflineOffersSwitchServer() {
        storeServer(closedAddress(), "Hill School", "")
        val activity = launch().get()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar)!!.menu
        // The toolbar menu may not be inflated right after launch, so the test waits for the item
        // to exist.
        waitUntil("the menu") { menu.findItem(R.id.action_toggle_source) != null }
        // Without a portal, the toggle item exists but stays hidden.
        assertFalse(menu.findItem(R.id.action_toggle_source).isVisible)
        failLoad(activity)
        assertEquals(context.getString(R.string.offline_body), offlineText(activity))
        assertFalse(activity.view(R.id.usePortalButton).isShown)
        // Switching server starts ConnectActivity in switch mode and closes this screen.
        activity.view(R.id.switchServerButton).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ConnectActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra(ConnectActivity.EXTRA_SWITCH, false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun menuReloadHomeToggleAndAbout() {
        val url = liveServer()
        val activity = launch().get()
        waitForPage(activity, "$url/")
        val toggle = { activity.findViewById<Toolbar>(R.id.toolbar)!!.menu.findItem(R.id.action_toggle_source) }
        waitUntil("the menu") { toggle() != null }
        assertTrue(toggle().isVisible)
        // On the school server the toggle offers the portal; after a switch it offers the school
        // server, once the menu has been prepared again.
        assertEquals(context.getString(R.string.use_portal), toggle().title)

        shadowOf(activity).clickMenuItem(R.id.action_toggle_source)
        assertEquals("$portal/", activity.loaded)
        waitUntil("the menu to be prepared again") { toggle().title == context.getString(R.string.use_school_server) }

        shadowOf(activity).clickMenuItem(R.id.action_reload)
        // Reload asks the WebView to reload rather than loading a URL again.
        assertEquals(1, shadowOf(activity.web).reloadInvocations)
        activity.web.loadUrl("$portal/news")
        // Home returns to the root of the current source, here the portal, even after moving to
        // another page.
        shadowOf(activity).clickMenuItem(R.id.action_home)
        assertEquals("$portal/", activity.loaded)

        shadowOf(activity).clickMenuItem(R.id.action_about)
        val about = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(
            context.getString(R.string.about_body, BuildConfig.VERSION_NAME, portal),
            about.findViewById<TextView>(android.R.id.message)!!.text.toString(),
        )
        // The neutral button leads to ConnectActivity and finishes this screen.
        about.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(ConnectActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pullToRefreshReloads() {
        liveServer()
        val activity = launch().get()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!
        // SwipeRefreshLayout keeps its refresh listener in a private field, so the test reads it
        // by reflection and calls onRefresh as a finished pull would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(activity.web).reloadInvocations)
    }

    private class Chooser(private val mode: Int, private vararg val accept: String) : FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = arrayOf(*accept)
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(accept.firstOrNull() ?: "*/*")
    }

    /** Opens the page's file chooser; returns the chooser intent and what the page will get. */
    private fun chooseFile(activity: Activity, params: FileChooserParams): Pair<Intent, MutableList<List<Uri>?>> {
        val answers = mutableListOf<List<Uri>?>()
        // Records each answer the page receives, keeping null as null for a cancelled choice.
        shadowOf(activity.web).webChromeClient.onShowFileChooser(activity.web, ValueCallback { answers += it?.toList() }, params)
        return shadowOf(activity).nextStartedActivityForResult.intent to answers
    }

    @Test
    fun fileChooserAnswersThePage() {
        liveServer()
        val activity = launch().get()
        val a = Uri.parse("content://gallery/1")
        val b = Uri.parse("content://gallery/2")

        val (multi, several) = chooseFile(activity, Chooser(FileChooserParams.MODE_OPEN_MULTIPLE, "application/pdf"))
        // Multiple selection puts a picker that allows several items inside a system chooser, with
        // no extra initial intents offered for a PDF.
        assertEquals(Intent.ACTION_CHOOSER, multi.action)
        val picker = multi.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertNull(multi.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        val clip = ClipData.newRawUri("files", a).apply { addItem(ClipData.Item(b)) }
        // Both the clip data and the data are set, and b appears in each; the page gets a and b
        // once each, so data is not added on top of the clip.
        shadowOf(activity).receiveResult(multi, Activity.RESULT_OK, Intent().apply { clipData = clip; data = b })
        assertEquals(listOf(listOf(a, b)), several)

        val (single, one) = chooseFile(activity, Chooser(FileChooserParams.MODE_OPEN, "application/pdf"))
        shadowOf(activity).receiveResult(single, Activity.RESULT_OK, Intent().setData(a))
        assertEquals(listOf(listOf(a)), one)

        val (cancelled, none) = chooseFile(activity, Chooser(FileChooserParams.MODE_OPEN, "application/pdf"))
        // Cancelling passes null to the page exactly once.
        shadowOf(activity).receiveResult(cancelled, Activity.RESULT_CANCELED, null)
        assertEquals(listOf<List<Uri>?>(null), none)
    }

    @Test
    fun cameraPhotoAfterPermission() {
        liveServer()
        // The device reports a camera, so an image request can offer one.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val activity = launch().get()
        val answers = mutableListOf<List<Uri>?>()
        shadowOf(activity.web).webChromeClient.onShowFileChooser(
            activity.web, ValueCallback { answers += it?.toList() }, Chooser(FileChooserParams.MODE_OPEN, "image/*"),
        )
        // The camera permission is asked first; the chooser opens once it is answered.
        val asked = shadowOf(activity).lastRequestedPermission
        // An image chooser asks only for the camera permission.
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // After the grant, the chooser carries one initial intent: a photo capture that writes to
        // a content URI under the app's file provider authority.
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("ke.co.lumentech.workfolio.fileprovider", photo.authority)
        // The camera result comes back with no data, so the page is answered with the EXTRA_OUTPUT
        // URI that was given to the camera.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals(listOf(listOf(photo)), answers)
    }

    /**
     * A page permission request that records whether it was granted, and with which resources, or
     * denied.
     */
    private class PageRequest(private vararg val wanted: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("http://school.example")
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    @Test
    fun pagePermissionsPassOnOnlyWhatAndroidGranted() {
        liveServer()
        val activity = launch().get()
        val chrome = shadowOf(activity.web).webChromeClient
        val video = PermissionRequest.RESOURCE_VIDEO_CAPTURE
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE

        val midi = PageRequest(PermissionRequest.RESOURCE_MIDI_SYSEX)
        // A request for MIDI alone is denied outright.
        chrome.onPermissionRequest(midi)
        assertTrue(midi.denied)

        val both = PageRequest(video, audio, PermissionRequest.RESOURCE_MIDI_SYSEX)
        chrome.onPermissionRequest(both)
        val asked = shadowOf(activity).lastRequestedPermission
        // Video and audio are asked for as CAMERA and RECORD_AUDIO; MIDI adds nothing to what
        // Android is asked.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(
            asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED),
        )
        // With camera granted and audio denied, the page gets only video, and MIDI is never passed
        // on.
        assertEquals(listOf(video), both.granted)

        val refused = PageRequest(audio)
        chrome.onPermissionRequest(refused)
        val again = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // When Android refuses everything that was asked for, the whole page request is denied.
        assertTrue(refused.denied)

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val held = PageRequest(audio, video)
        chrome.onPermissionRequest(held)
        // With both permissions already held, the page is granted at once, in the order it asked:
        // audio, then video.
        assertEquals(listOf(audio, video), held.granted)
    }

    @Test
    fun downloadsGoToDownloadManager() {
        val url = liveServer()
        val activity = launch().get()
        val file = "$url/files/report?id=7"
        // A session cookie for the file URL, which must be copied onto the download request.
        CookieManager.getInstance().setCookie(file, "session=abc")
        shadowOf(activity.web).downloadListener.onDownloadStart(
            file, "Agent/1", "attachment; filename=\"term-report.pdf\"", "application/pdf", 1024,
        )
        val dm = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
        val sent = shadowOf(dm.getRequest(0))
        assertEquals(Uri.parse(file), sent.uri)
        assertTrue(sent.requestHeaders.any { it.first == "Cookie" && it.second == "session=abc" })
        assertTrue(sent.requestHeaders.any { it.first == "User-Agent" && it.second == "Agent/1" })
        assertEquals("term-report.pdf", sent.title)
        assertTrue(sent.destination.toString().endsWith("/Download/term-report.pdf"))
        assertEquals(context.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())

        // An ftp URL is not handed to DownloadManager: a failure dialog shows and the request
        // count stays at 1.
        shadowOf(activity.web).downloadListener.onDownloadStart("ftp://school.example/a.pdf", "Agent/1", null, "application/pdf", 1)
        val failed = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(context.getString(R.string.download_failed), failed.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(1, dm.requestCount)
    }

    /** The print service: Robolectric's PrintManager has none, so this one records the jobs. */
    @Implements(PrintManager::class)
    class PrintService {
        /**
         * Replaces PrintManager.print while this shadow is active and records only the job name;
         * the activity gets null back as the job.
         */
        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes): PrintJob? {
            jobs += name
            return null
        }

        companion object {
            /**
             * Held in the companion, so the names outlive each shadow instance and the test can
             * read them.
             */
            val jobs = mutableListOf<String>()
        }
    }

    @Test
    @Config(shadows = [PrintService::class])
    fun pagePrintReachesThePrintService() {
        val url = liveServer()
        val activity = launch().get()
        // Finishing a page makes the activity run a script that routes window.print to the
        // WorkfolioAndroid bridge.
        shadowOf(activity.web).webViewClient.onPageFinished(activity.web, "$url/")
        val shim = shadowOf(activity.web).lastEvaluatedJavascript
        assertTrue(shim.contains("window.print = function(){ WorkfolioAndroid.print("))
        assertTrue(shim.contains("location.href = u"))
        // The object registered under WorkfolioAndroid is a MainActivity.AndroidBridge.
        val bridge = shadowOf(activity.web).getJavascriptInterface("WorkfolioAndroid") as MainActivity.AndroidBridge
        bridge.print("Term report")
        // A blank title is printed under the name Workfolio.
        bridge.print(" ")
        assertEquals(listOf("Term report", "Workfolio"), PrintService.jobs)
    }

    @Test
    fun linksStayInTheAppOnlyForServerAndPortal() {
        val url = liveServer()
        val activity = launch().get()
        val client = shadowOf(activity.web).webViewClient
        // Links to the server or the portal return false, so the WebView loads them itself; any
        // other host is opened with ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("$url/marks.php")))
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("$portal/results")))
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://maps.example/school")))
        val other = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, other.action)
        assertEquals("https://maps.example/school", other.dataString)
        // A host whose name only begins with the server's or portal's is someone else's.
        for (foreign in listOf("${url}0/marks.php", "$portal.evil.example/results")) {
            assertTrue(foreign, client.shouldOverrideUrlLoading(activity.web, request(foreign)))
            assertEquals(foreign, shadowOf(activity).nextStartedActivity.dataString)
        }
    }

    @Test
    fun backWalksHistoryThenLeaves() {
        liveServer()
        val activity = launch().get()
        // With history to go back to, back steps the WebView back and keeps the activity.
        shadowOf(activity.web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // With no history left, back finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rotationKeepsPageAndPortalWithoutProbing() {
        storeServer(closedAddress(), "Hill School", portal)
        val controller = launch()
        waitForPage(controller.get(), "$portal/")
        shadowOf(controller.get().web).pushEntryToHistory("$portal/timetable")
        // recreate destroys and rebuilds the activity, as a configuration change would.
        val rotated = controller.recreate().get()
        idle()
        // A probe would show the progress bar until a page reports its progress.
        assertFalse(rotated.view(R.id.progress).isShown)
        // The page comes back from the pushed history entry, not from the portal root.
        assertEquals("$portal/timetable", rotated.web.url)
        assertEquals("portal.example · ${context.getString(R.string.on_portal)}", rotated.subtitle)
    }
}
