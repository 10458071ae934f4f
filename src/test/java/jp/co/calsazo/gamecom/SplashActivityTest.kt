/*
 * Drives SplashActivity in three cases. With no stored user token, it registers with POST
 * /v1/register, saves the token, key and secret, sends the stored FCM token and opens the
 * walkthrough. With a stored token, it sends nothing, opens the walkthrough on the first launch
 * and the web view on the next. When the server can't be reached, it shows the error in a dialog
 * whose OK button closes the splash.
 */
package jp.co.calsazo.gamecom

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.toolbox.HttpClient
import java.net.InetSocketAddress
import java.net.Proxy
import jp.co.calsazo.gamecom.helper.PreferencesHelper
import jp.co.calsazo.gamecom.splash.SplashActivity
import jp.co.calsazo.gamecom.utils.AccountUtil
import jp.co.calsazo.gamecom.walkthrough.WalkthroughActivity
import jp.co.calsazo.gamecom.webview.WebViewBaseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start and resume before returning it.
     */
    private fun launch() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    @Test
    fun firstLaunchRegistersSendsPushTokenAndOpensWalkthrough() {
        // The FCM token saved before the first launch is the one the splash sends after
        // registering.
        AccountUtil.saveFCMToken(app, "fcm-first")
        Exchanges().use { http ->
            val splash = launch()
            // Both conditions are awaited, since the assertions read the two exchanges as well as
            // the next activity.
            waitUntil { splash.isFinishing && http.lines.size == 2 }
            val token = AccountUtil.getUserToken(app)!!
            assertTrue(token.isNotEmpty())
            // Registration leaves a 32-character user key and a 16-character secret.
            assertEquals(32, PreferencesHelper.userKey!!.length)
            assertEquals(16, PreferencesHelper.secret!!.length)
            assertEquals(listOf("POST /v1/register 200", "PUT /v1/user/push 200"), http.lines)
            // The push, which is the second exchange, carries the token that registration saved.
            assertEquals("Bearer $token", http.authorizations[1])
            assertEquals(WalkthroughActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun storedTokenSkipsRegistrationAndOnlyTheFirstLaunchShowsWalkthrough() {
        AccountUtil.saveUserToken(app, "stored-token")
        Exchanges().use { http ->
            val first = launch()
            // With a stored token the splash has already finished when setup returns, with no
            // exchange to wait for.
            assertTrue(first.isFinishing)
            assertEquals(WalkthroughActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
            val second = launch()
            // The second launch goes straight to the web view, so the splash remembers that the
            // walkthrough was opened.
            assertEquals(WebViewBaseActivity::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)
            assertTrue(http.lines.isEmpty())
        }
    }

    @Test
    fun unreachableServerShowsTheErrorAndOkClosesTheSplash() {
        // Through a proxy on port 9, where nothing listens, the request can't reach the server.
        val client = FuelManager.instance.client
        // The hook is passed on so that the new client still runs FuelManager's hook.
        FuelManager.instance.client = HttpClient(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 9)), hook = FuelManager.instance.hook)
        try {
            val splash = launch()
            waitUntil { ShadowDialog.getLatestDialog() != null }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The dialog shows the connection error's text, which here contains "refused".
            assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("refused"))
            // After a failed registration the stored token is empty but not null.
            assertTrue(AccountUtil.getUserToken(app)!!.isEmpty())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil { splash.isFinishing }
        } finally {
            // FuelManager.instance is shared by every test, so its client is put back even when an
            // assertion fails.
            FuelManager.instance.client = client
        }
    }
}
