/*
 * Runs the app inside Robolectric and prints each screen it reaches as flat text. main passes an
 * optional address on as a system property and runs the single test in Start. That test starts the
 * launcher activity, waits for it to settle and prints its views. With an address it also types it
 * and presses Connect; if that started another activity, it builds MainActivity from the same
 * intent and prints it once a page URL is recorded. The exit code is 0 only when the test passed.
 */
package ke.co.lumentech.workfolio

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * The start. Robolectric is the app's host here: this launches the activity that the manifest
 * names MAIN/LAUNCHER, as a launcher would, and prints what the screen then shows. Given an
 * address, it types it on the connect screen, presses Connect and prints the screen that opens.
 *   mvn -q test-compile exec:exec@start [-Dstart.args=127.0.0.1:8080]
 */
fun main(args: Array<String>) {
    // The address travels as the start.address property because JUnitCore creates Start itself and
    // cannot hand it arguments.
    args.firstOrNull()?.let { System.setProperty("start.address", it) }
    val result = JUnitCore().run(Start::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are read.
        val first = Robolectric.buildActivity(launcher, launch).setup().get()
        // The screen counts as settled once the activity is leaving or the find button has been
        // enabled again.
        waitUntil("the screen to settle") { first.isFinishing || first.findViewById<View>(R.id.findButton)!!.isEnabled }
        show(first)

        val address = System.getProperty("start.address") ?: return
        first.findViewById<EditText>(R.id.addressInput)!!.setText(address)
        val connect = first.findViewById<Button>(R.id.connectButton)!!
        connect.performClick()
        waitUntil("the address to be checked") { first.isFinishing || connect.isEnabled }
        show(first)
        // No started activity means the check did not succeed, so there is nothing more to show.
        val next = shadowOf(first).nextStartedActivity ?: return
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        Thread.sleep(1500)
        waitUntil("the page to be chosen") { shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl != null }
        show(main)
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}${if (activity.isFinishing) " (finishing)" else ""}")
        print(activity.window.decorView, "")
    }

    private fun print(view: View, indent: String) {
        // An invisible view is skipped together with everything inside it.
        if (view.visibility != View.VISIBLE) return
        // EditText and Button both extend TextView, so they must be matched before the TextView
        // branch; a TextView with empty text gives null and prints nothing.
        val line = when (view) {
            is Toolbar -> "toolbar: ${view.title} | ${view.subtitle}"
            is EditText -> "field: \"${view.text}\" (${view.hint})"
            is Button -> "[${view.text}]${if (view.isEnabled) "" else " (disabled)"}"
            is TextView -> view.text.takeIf { it.isNotEmpty() }?.let { "text: $it" }
            is WebView -> "web page: ${shadowOf(view).lastLoadedUrl}"
            is ListView -> "list: " + (0 until (view.adapter?.count ?: 0)).joinToString(" / ") {
                view.adapter.getItem(it).toString().replace("\n", " ")
            }
            else -> null
        }
        line?.let { println(indent + it) }
        // Toolbars and lists are already summed up on one line, so their children are not walked;
        // the indent is passed on unchanged, so the output stays flat.
        if (view is ViewGroup && view !is Toolbar && view !is ListView) {
            for (i in 0 until view.childCount) print(view.getChildAt(i), indent)
        }
    }
}
