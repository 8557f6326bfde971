package ke.co.lumentech.workfolio

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import java.io.File
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import ke.co.lumentech.workfolio.databinding.ActivityMainBinding

/**
 * The Workfolio shell app.
 *
 * Workfolio is a website that already does everything. This native wrapper
 * adds what a real app needs around it: falling back to the portal and an
 * offline screen, file uploads (camera + gallery), file downloads, printing,
 * camera/microphone access for the page, and switching servers.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    /** Pending callback for <input type="file"> uploads. */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /** Where the camera should write the image snapped for an upload. */
    private var cameraOutput: Uri? = null
    /** File chooser waiting for the answer to the camera permission request. */
    private var cameraPermissionChooser: FileChooserParams? = null
    /** True while the portal is shown instead of the school server. */
    private var onPortal = false

    /** Set when the user picked the school server, so a load error shows the
     *  offline screen instead of falling back to the portal; cleared on retry. */
    private var stayOnSchoolServer = false

    // region activity results

    private val filePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val callback = fileCallback
        // The pending callback is taken and cleared before anything else. WebView wants each file
        // chooser answered exactly once, and a later chooser must never see this one.
        fileCallback = null
        if (result.resultCode != Activity.RESULT_OK) {
            // A cancelled picker still answers with null. Without an answer the page's file input
            // never gets a result.
            callback?.onReceiveValue(null)
            cameraOutput = null
            return@registerForActivityResult
        }
        val data = result.data
        // Results are checked in this order: multi-select clipData, then a single data URI, then
        // the camera output. The camera writes to EXTRA_OUTPUT and usually returns no data, so a
        // gallery pick still wins over a prepared camera URI.
        val uris = when {
            data?.clipData != null -> {
                val clip = data.clipData!!
                Array(clip.itemCount) { clip.getItemAt(it).uri }
            }
            data?.data != null -> arrayOf(data.data!!)
            cameraOutput != null -> arrayOf(cameraOutput!!)
            else -> null
        }
        callback?.onReceiveValue(uris)
        cameraOutput = null
    }

    /** Asks for CAMERA permission before a camera upload is attempted. */
    private val cameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // The chooser opens whatever the user answered. buildCameraIntent checks the
            // permission again and leaves out the camera option if it was refused.
            cameraPermissionChooser?.let { openFilePicker(it) }
            cameraPermissionChooser = null
        }

    /**
     * Asks for the camera/microphone permissions a web page requested through
     * `getUserMedia`, then grants the page only what Android allowed.
     */
    private var pendingMediaRequest: PermissionRequest? = null
    private val mediaPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            val request = pendingMediaRequest ?: return@registerForActivityResult
            pendingMediaRequest = null

            // Only resources whose Android permission came back granted are passed on. For
            // example, a page asks for video and audio, the user allows only the camera, and the
            // page gets only RESOURCE_VIDEO_CAPTURE.
            val granted = request.resources.filter {
                when (it) {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                        grants[Manifest.permission.CAMERA] == true

                    PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                        grants[Manifest.permission.RECORD_AUDIO] == true

                    else -> false
                }
            }.toTypedArray()

            if (granted.isEmpty()) request.deny() else request.grant(granted)
        }

    // endregion

    // region lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        // Clients and the bridge are installed before restoreState or the first loadUrl, so the
        // first page already has them.
        setupWebView()
        setupBackNavigation()

        binding.swipeRefresh.setOnRefreshListener {
            binding.offlineView.isVisible = false
            binding.webView.reload()
        }
        binding.retryButton.setOnClickListener { chooseSourceAndLoad() }
        binding.usePortalButton.setOnClickListener { useSource(portal = true, chosenByUser = true) }
        binding.switchServerButton.setOnClickListener { switchServer() }

        if (savedInstanceState != null) {
            onPortal = savedInstanceState.getBoolean(STATE_ON_PORTAL)
            // The WebView state restores natively along with the portal flag,
            // no re-probe needed.
            showCurrentServer()
            binding.webView.restoreState(savedInstanceState)
        } else {
            showCurrentServer()
            chooseSourceAndLoad() // auto: portal if the school server is away
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_ON_PORTAL, onPortal)
        binding.webView.saveState(outState)
    }

    /** The URL currently loaded: the school's own server or its portal. */
    private fun base(): String =
        if (onPortal) ServerStore.portalUrl(this) else ServerStore.serverUrl(this)

    /** Decide which server to show — automatically on launch and on retry. */
    private fun chooseSourceAndLoad() {
        binding.offlineView.isVisible = false
        // A retry brings back automatic fallback, even if the user had pinned the school server.
        stayOnSchoolServer = false
        val serverUrl = ServerStore.serverUrl(this)
        // With no portal configured there is nothing to fall back to, so the server loads without
        // a probe. refreshInfo may then learn a portal URL.
        if (ServerStore.portalUrl(this).isBlank()) {
            useSource(portal = false)
            refreshInfo()
            return
        }

        binding.progress.isVisible = true
        lifecycleScope.launch {
            val serverAlive = Discovery.probe(serverUrl) == Discovery.Probe.WORKFOLIO
            // The probe suspends, and the activity may be gone when it returns. In that case no
            // toast is shown and nothing touches the WebView.
            if (isFinishing || isDestroyed) return@launch
            if (!serverAlive && !onPortal) {
                Toast.makeText(this@MainActivity, R.string.switched_to_portal, Toast.LENGTH_LONG)
                    .show()
            }
            if (serverAlive && onPortal) {
                Toast.makeText(this@MainActivity, R.string.switched_to_school, Toast.LENGTH_SHORT)
                    .show()
            }
            useSource(portal = !serverAlive)
            // Organisation info is fetched only from a reachable server.
            if (serverAlive) refreshInfo()
        }
    }

    private fun useSource(portal: Boolean, chosenByUser: Boolean = false) {
        // A portal request with no portal configured loads the school server. onPortal is never
        // true with a blank portal URL.
        onPortal = portal && ServerStore.portalUrl(this).isNotBlank()
        if (chosenByUser) {
            // Only explicit user choices move the pin. Picking the school server pins it, and
            // picking the portal clears it. Automatic switches leave the pin unchanged.
            stayOnSchoolServer = !onPortal
        }
        binding.offlineView.isVisible = false
        showCurrentServer()
        invalidateOptionsMenu()
        binding.webView.loadUrl("${base()}/")
    }

    /** Pull the organisation's current name + portal URL from discovery. */
    private fun refreshInfo() {
        val serverUrl = ServerStore.serverUrl(this)
        lifecycleScope.launch {
            // If discovery fails (null), the stored name and portal stay as they were.
            val info = Discovery.info(serverUrl) ?: return@launch
            if (isFinishing || isDestroyed) return@launch
            // The stored portal URL may change here, so the subtitle and the toggle's visibility
            // are refreshed.
            ServerStore.setInfo(this@MainActivity, info.name, info.portalUrl)
            showCurrentServer()
            invalidateOptionsMenu()
        }
    }

    private fun showCurrentServer() {
        supportActionBar?.title = ServerStore.serverName(this)
        // Port -1 means none was given, so only an explicit port is shown, e.g. "host:8080". An
        // unparseable base or a null host falls back to the raw base string.
        val host = runCatching {
            val uri = URI(base())
            if (uri.port > 0) "${uri.host}:${uri.port}" else uri.host
        }.getOrNull() ?: base()
        supportActionBar?.subtitle = if (onPortal) "$host · ${getString(R.string.on_portal)}" else host
    }

    // endregion

    // region menu

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(R.id.action_toggle_source)?.apply {
            // The source toggle is hidden when no portal is configured.
            isVisible = ServerStore.portalUrl(this@MainActivity).isNotBlank()
            setTitle(if (onPortal) R.string.use_school_server else R.string.use_portal)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The offline screen is hidden before reloading. A failed reload shows it again
            // through onReceivedError.
            R.id.action_reload -> { binding.offlineView.isVisible = false; binding.webView.reload(); true }
            R.id.action_home -> { binding.webView.loadUrl("${base()}/"); true }
            R.id.action_toggle_source -> { useSource(portal = !onPortal, chosenByUser = true); true }
            R.id.action_switch_server -> { switchServer(); true }
            R.id.action_about -> {
                AlertDialog.Builder(this)
                    .setTitle(R.string.about)
                    .setMessage(getString(R.string.about_body, BuildConfig.VERSION_NAME, base()))
                    .setPositiveButton(android.R.string.ok, null)
                    .setNeutralButton(R.string.switch_server) { _, _ -> switchServer() }
                    .show()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun switchServer() {
        startActivity(
            Intent(this, ConnectActivity::class.java)
                .putExtra(ConnectActivity.EXTRA_SWITCH, true),
        )
        // Finishing means back from the connect screen never returns to a shell showing the old
        // server.
        finish()
    }

    // endregion

    // region WebView

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            javaScriptCanOpenWindowsAutomatically = false // the page shim intercepts popups
            setSupportMultipleWindows(false)
            // The app token is appended so requests from this shell can be told apart by their
            // user agent.
            userAgentString = "$userAgentString WorkfolioApp/${BuildConfig.VERSION_NAME}"
            mediaPlaybackRequiresUserGesture = false
        }

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(binding.webView, true)

        // The name given here must match the object PAGE_SHIM calls for print().
        binding.webView.addJavascriptInterface(AndroidBridge(), "WorkfolioAndroid")

        binding.webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                val server = ServerStore.serverUrl(this@MainActivity)
                val portal = ServerStore.portalUrl(this@MainActivity)
                // Keep our own server and the portal inside the app: the address itself, or a
                // path, query or fragment under it (not a longer host or port).
                fun ours(base: String) = url.startsWith(base) && url.getOrElse(base.length) { '/' } in "/?#"
                if (ours(server)) return false
                if (portal.isNotBlank() && ours(portal)) return false
                // Anything else (WhatsApp, dialer, mail, an external link…)
                // belongs in Android's other handlers; a non-http link that
                // nothing can open is swallowed.
                return runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, request.url)); true
                }.getOrDefault(!url.startsWith("http"))
            }

            override fun onPageFinished(view: WebView, url: String) {
                binding.swipeRefresh.isRefreshing = false
                // The shim runs after every page load because each navigation creates a fresh
                // window. The __workfolioShim guard turns a repeat run on the same window into a
                // no-op.
                view.evaluateJavascript(PAGE_SHIM, null)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Failed images or scripts are ignored. Only the main page triggers the fallback
                // or the offline screen.
                if (!request.isForMainFrame) return
                binding.swipeRefresh.isRefreshing = false
                when {
                    // A school server failure falls back to the portal when one
                    // is configured, unless the user chose the school server.
                    !onPortal && ServerStore.portalUrl(this@MainActivity).isNotBlank() && !stayOnSchoolServer -> {
                        Toast.makeText(
                            this@MainActivity,
                            R.string.switched_to_portal,
                            Toast.LENGTH_LONG,
                        ).show()
                        // The fallback is not marked as chosen by the user. If the portal then
                        // fails too, onPortal is true and the offline screen shows instead of
                        // another switch.
                        useSource(portal = true)
                    }
                    else -> {
                        // Otherwise show the offline screen.
                        binding.offlineBody.setText(
                            if (onPortal || ServerStore.portalUrl(this@MainActivity).isBlank()) {
                                R.string.offline_body
                            } else {
                                R.string.offline_body_portal
                            },
                        )
                        // The "use portal" button appears only while on the school server with a
                        // portal configured.
                        binding.usePortalButton.isVisible =
                            !onPortal && ServerStore.portalUrl(this@MainActivity).isNotBlank()
                        binding.offlineView.isVisible = true
                    }
                }
            }
        }

        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Only camera/microphone are ever granted; a request for
                // nothing else is denied outright.
                val camOrMic = request.resources.filter {
                    it == PermissionRequest.RESOURCE_VIDEO_CAPTURE ||
                        it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
                }
                if (camOrMic.isEmpty()) {
                    request.deny()
                    return
                }

                // Only the Android permissions not yet held are requested.
                val wanted = buildList {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE in camOrMic &&
                        ContextCompat.checkSelfPermission(
                            this@MainActivity, Manifest.permission.CAMERA,
                        ) != PackageManager.PERMISSION_GRANTED
                    ) add(Manifest.permission.CAMERA)
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in camOrMic &&
                        ContextCompat.checkSelfPermission(
                            this@MainActivity, Manifest.permission.RECORD_AUDIO,
                        ) != PackageManager.PERMISSION_GRANTED
                    ) add(Manifest.permission.RECORD_AUDIO)
                }

                if (wanted.isEmpty()) {
                    // When everything is already held, the page gets its camera and microphone
                    // resources with no prompt.
                    runOnUiThread { request.grant(camOrMic.toTypedArray()) }
                } else {
                    pendingMediaRequest = request
                    mediaPermissions.launch(wanted.toTypedArray())
                }
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                binding.progress.progress = newProgress
                // The bar shown by chooseSourceAndLoad during the probe hides once a page load
                // reports 100.
                binding.progress.isVisible = newProgress in 1..99
            }

            override fun onShowFileChooser(
                webView: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams,
            ): Boolean {
                // An older chooser still waiting is answered with null before the new callback
                // replaces it.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback

                val wantsCamera = wantsImage(params)
                val needsCameraPermission =
                    wantsCamera && hasCamera() && ContextCompat.checkSelfPermission(
                        this@MainActivity, Manifest.permission.CAMERA,
                    ) != PackageManager.PERMISSION_GRANTED

                if (needsCameraPermission) {
                    cameraPermissionChooser = params
                    cameraPermission.launch(Manifest.permission.CAMERA)
                } else {
                    openFilePicker(params)
                }
                // Returning true tells WebView this activity will answer the callback.
                return true
            }
        }

        binding.webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            downloadFile(url, userAgent, contentDisposition, mimeType)
        }
    }

    // endregion

    // region file chooser (camera + gallery)

    private fun wantsImage(params: FileChooserParams): Boolean {
        val accepts = params.acceptTypes.joinToString(",")
        return accepts.isBlank() || accepts.contains("image") || accepts.contains("*/*")
    }

    private fun openFilePicker(params: FileChooserParams) {
        val pickerIntent = params.createIntent()
            .apply {
                if (params.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
            }

        // Inject a camera intent as an initial intent so the chooser offers
        // "Take photo" alongside the gallery.
        val chooser = Intent.createChooser(pickerIntent, getString(R.string.choose_file))
        if (wantsImage(params) && hasCamera()) {
            buildCameraIntent()?.let {
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(it))
            }
        }
        try {
            filePicker.launch(chooser)
        } catch (e: ActivityNotFoundException) {
            // If no app can handle the chooser, the input is released with null.
            fileCallback?.onReceiveValue(null)
            fileCallback = null
        }
    }

    private fun hasCamera() =
        packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    private fun buildCameraIntent(): Intent? {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) return null
        return runCatching {
            // Names have one-second resolution, so two captures in the same second share a file.
            // Locale.US keeps the digits ASCII.
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
            val dir = File(cacheDir, "captures").apply { mkdirs() }
            val file = File(dir, "photo-$stamp.jpg")
            // The authority must match the app's FileProvider declaration, and cacheDir/captures
            // must be one of its paths. Any failure returns null, and the chooser opens without a
            // camera option.
            cameraOutput = FileProvider.getUriForFile(
                this, "$packageName.fileprovider", file,
            )
            Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, cameraOutput)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }.getOrNull()
    }

    // endregion

    // region downloads

    /** Hands downloads to Android's DownloadManager. */
    private fun downloadFile(url: String, userAgent: String, contentDisposition: String?, mimeType: String?) {
        // Any failure, such as a URL DownloadManager.Request rejects or no app to enqueue it,
        // shows the failure dialog.
        runCatching {
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimeType)
                // The download is behind the session cookie — carry it across.
                addRequestHeader("User-Agent", userAgent)
                // A URL with no stored cookie is sent without a Cookie header.
                CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
                setTitle(fileName)
                setDescription(getString(R.string.downloading))
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                )
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show()
        }.onFailure {
            AlertDialog.Builder(this)
                .setMessage(R.string.download_failed)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    // endregion

    // region back navigation

    /** Back walks the WebView history first, then leaves the activity. */
    private fun setupBackNavigation() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (binding.webView.canGoBack()) {
                        binding.webView.goBack()
                    } else {
                        // The callback disables itself before dispatching again. Otherwise the
                        // dispatcher would call it again in a loop. Once it is disabled, the
                        // default back behaviour finishes the activity.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                    }
                }
            },
        )
    }

    override fun onPause() {
        super.onPause()
        // Cookies are flushed to storage so the session survives if the process is killed in the
        // background.
        CookieManager.getInstance().flush()
    }

    // endregion

    // region page shim + native bridge

    /**
     * Called by the page shim's window.print(); `window.print()` inside a
     * WebView does nothing by default, so this sends the page to Android's
     * print service.
     */
    inner class AndroidBridge {
        @JavascriptInterface
        fun print(title: String?) {
            // JavascriptInterface methods run on a WebView background thread, so the print job is
            // posted to the UI thread.
            runOnUiThread {
                // A null or blank page title falls back to the default job name.
                val name = title?.takeIf(String::isNotBlank) ?: "Workfolio"
                val printManager = getSystemService(PRINT_SERVICE) as PrintManager
                printManager.print(
                    name,
                    binding.webView.createPrintDocumentAdapter(name),
                    PrintAttributes.Builder().build(),
                )
            }
        }
    }

    companion object {
        private const val STATE_ON_PORTAL = "onPortal"

        /**
         * Rebinds the page's print() calls to the native bridge, and turns
         * window.open() into an in-WebView navigation so links funnel through
         * shouldOverrideUrlLoading, where off-origin URLs go to other apps.
         *
         * window.open with no URL or about:blank returns null and does not navigate. Any
         * other URL replaces the current page, and the caller gets the current window back.
         */
        private const val PAGE_SHIM = """
            (function(){
              if (window.__workfolioShim) return; window.__workfolioShim = true;
              window.print = function(){ WorkfolioAndroid.print(document.title || 'Workfolio'); };
              window.open = function(u){
                if (!u || u === 'about:blank') return null;
                location.href = u; return window;
              };
            })();
        """
    }

    // endregion
}
