package ke.co.lumentech.workfolio

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import ke.co.lumentech.workfolio.databinding.ActivityConnectBinding
import kotlinx.coroutines.launch

/**
 * The first screen, and the pairing flow.
 *
 * A server is found by scanning a QR code, searching the local network, looking the
 * institution up online, or typing the address by hand.  Only once the app has a
 * confirmed Work-Folio server does it go on into the app.
 *
 * In "switch server" mode a cancel button lets them keep the server they already have.
 */
class ConnectActivity : AppCompatActivity() {

    lateinit var binding: ActivityConnectBinding
    private var found: List<Discovery.Found> = emptyList()

    private val scanner = registerForActivityResult(ScanContract()) { result ->
        val text = result.contents?.trim() ?: return@registerForActivityResult
        if (looksLikeAddress(text)) {
            // Scanned and typed addresses both go through normalise before probing.
            connectTo(ServerStore.normalise(text))
        } else {
            binding.status.text = getString(R.string.scan_not_address)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing intent or extra counts as not switching.
        val switching = intent?.getBooleanExtra(EXTRA_SWITCH, false) == true
        // With a server already chosen and no switch request, this returns before binding is
        // inflated, so nothing on that path may touch binding.
        if (ServerStore.hasChosenServer(this) && !switching) {
            openApp()
            return
        }

        binding = ActivityConnectBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (switching) setupCancel()

        // Pre-fill the last address, minus the scheme which nobody types.
        ServerStore.serverUrl(this).takeIf { it.isNotBlank() }?.let {
            binding.addressInput.setText(it.removePrefix("http://"))
        }

        binding.scanButton.setOnClickListener { scan() }
        binding.findButton.setOnClickListener { search() }
        binding.onlineButton.setOnClickListener { connectOnline() }
        binding.connectButton.setOnClickListener { connectTyped() }

        binding.addressInput.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_GO) {
                connectTyped()
                true
            } else false
        }

        binding.serverList.setOnItemClickListener { _, _, position, _ ->
            found.getOrNull(position)?.let { connectTo(it.url, it.name) }
        }

        // Start looking for servers right away.
        search()
    }

    /** Open the QR scanner. */
    private fun scan() {
        // Any failure to launch is caught, not just a missing camera.
        try {
            scanner.launch(
                ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt(getString(R.string.scan_prompt))
                    .setBeepEnabled(false)
                    .setOrientationLocked(false)
            )
        } catch (e: Throwable) {
            // The scanner could not start: say so instead of doing nothing.
            binding.status.text = getString(R.string.scan_needs_camera)
        }
    }

    /** "Find an institution online": list the institutions found online and let them pick one. */
    private fun connectOnline() {
        setBusy(true)
        binding.status.text = getString(R.string.online_looking)

        lifecycleScope.launch {
            val list = Discovery.onlineInstitutions()
            // Re-enabled before the result is checked, so every outcome below gets the buttons
            // back.
            setBusy(false)

            if (list == null) {
                binding.status.text = getString(R.string.online_no_internet)
                return@launch
            }
            if (list.isEmpty()) {
                binding.status.text = getString(R.string.online_none)
                return@launch
            }

            binding.status.text = ""
            // setItems passes back a position, so labels must keep the same order as list.
            val labels = list.map { "${it.name}  (${it.code})" }.toTypedArray()
            AlertDialog.Builder(this@ConnectActivity)
                .setTitle(R.string.online_pick)
                .setItems(labels) { _, index ->
                    connectTo(list[index].url, list[index].name)
                }
                .setNegativeButton(R.string.online_cancel, null)
                .show()
        }
    }

    /**
     * A QR code can hold anything.  Only text that looks like a server address is
     * taken; anything else gets a gentle refusal rather than a confusing failure.
     */
    private fun looksLikeAddress(text: String) =
        !text.contains(' ') && !text.contains('\n') &&
            text.length <= 300 &&
            (text.startsWith("http://", true) || text.startsWith("https://", true) ||
                text.matches(Regex("^[A-Za-z0-9.-]+(:\\d{2,5})?(/.*)?$")))

    private fun connectTyped() {
        val text = binding.addressInput.text?.toString().orEmpty()
        if (text.isBlank()) {
            binding.status.text = getString(R.string.enter_address_first)
            return
        }
        connectTo(ServerStore.normalise(text))
    }

    /** Check the address is a Work-Folio server, remember its name and portal link, and go in. */
    private fun connectTo(url: String, knownName: String? = null) {
        setBusy(true)
        binding.status.text = getString(R.string.checking, url)

        lifecycleScope.launch {
            when (Discovery.probe(url)) {

                // No setBusy(false) here because openApp finishes this screen.
                Discovery.Probe.WORKFOLIO -> {
                    val info = Discovery.info(url)
                    // The server's own name wins over the listed one; if info is null the listed
                    // name is kept, and the portal link is stored as an empty string.
                    val name = info?.name ?: knownName
                    ServerStore.setServer(this@ConnectActivity, url, name)
                    ServerStore.setInfo(this@ConnectActivity, name, info?.portalUrl.orEmpty())
                    openApp()
                }

                Discovery.Probe.NOT_WORKFOLIO -> {
                    // Something answers, but it is not Work-Folio.
                    setBusy(false)
                    binding.status.text = getString(R.string.not_workfolio, url)
                }

                Discovery.Probe.UNREACHABLE -> {
                    setBusy(false)
                    binding.status.text = getString(R.string.unreachable, url)
                }
            }
        }
    }

    fun setBusy(busy: Boolean) {
        binding.connectButton.isEnabled = !busy
        binding.scanButton.isEnabled = !busy
        binding.findButton.isEnabled = !busy
        binding.onlineButton.isEnabled = !busy
    }

    /** Switch-server mode: give them a way back that changes nothing. */
    private fun setupCancel() {
        binding.cancelButton.visibility = View.VISIBLE
        binding.cancelButton.text = getString(R.string.keep_current_server, ServerStore.serverName(this))
        binding.cancelButton.setOnClickListener { openApp() }
        // In switch mode Back reopens the app with the current server instead of just closing this
        // screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = openApp()
        })
    }

    /** Look for servers on the local network and list whatever answers. */
    private fun search() {
        binding.serverList.visibility = View.GONE

        // Without a local address the search is skipped, and the find button is never disabled on
        // this path.
        if (Discovery.localAddresses().isEmpty()) {
            binding.status.text = getString(R.string.not_on_wifi)
            return
        }

        // Only the find button is disabled, so the other buttons still work while the search runs.
        binding.findButton.isEnabled = false
        binding.status.text = getString(R.string.looking_for_servers)

        lifecycleScope.launch {
            val servers = Discovery.find()
            // Stored so a row tap maps its position back to a server; taps use getOrNull in case
            // the list and this field disagree.
            found = servers
            binding.findButton.isEnabled = true

            if (servers.isEmpty()) {
                binding.status.text = getString(R.string.no_servers_found)
                return@launch
            }

            val labels = servers.map { "${it.name}\n${it.url.removePrefix("http://")}" }
            binding.serverList.adapter = ArrayAdapter(
                this@ConnectActivity, android.R.layout.simple_list_item_1, labels
            )
            binding.serverList.visibility = View.VISIBLE
            binding.status.text = resources.getQuantityString(
                R.plurals.servers_found, servers.size, servers.size
            )
        }
    }

    fun openApp() {
        // Finishing means Back from the main screen does not return to pairing.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    companion object {
        /** Intent extra that shows the connect screen even when a server is already chosen. */
        const val EXTRA_SWITCH = "switchServer"
    }
}
