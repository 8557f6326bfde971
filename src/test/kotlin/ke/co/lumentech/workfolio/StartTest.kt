package ke.co.lumentech.workfolio

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensConnectScreen() {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(ConnectActivity::class.java, launch).setup().get()
        assertEquals(context.getString(R.string.not_on_wifi), activity.findViewById<TextView>(R.id.status)!!.text.toString())
    }
}
