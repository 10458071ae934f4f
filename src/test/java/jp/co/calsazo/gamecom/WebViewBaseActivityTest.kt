/*
 * Checks WebViewBaseActivity. It loads the site with the user token in a cookie, or a post's page
 * when it is started or re-sent with a postId extra. Back steps through the WebView's history, and
 * links to other hosts open outside the app. The file picker hands its result to the page, and the
 * contact button opens a mail chooser with the device details. A resume six days after the last
 * stop refreshes the token, while one after five days does not.
 */
package jp.co.calsazo.gamecom

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageButton
import jp.co.calsazo.gamecom.utils.AccountUtil
import jp.co.calsazo.gamecom.webview.WebViewBaseActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WebViewBaseActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every URL the tests expect is built on this root.
     */
    private val site = "https://www.app-site.example/"

    private fun webView(activity: Activity) = activity.findViewById<WebView>(R.id.baseWebView)

    @Test
    fun loadsTheSiteWithTheTokenCookieOrThePostAndGoesBackInHistory() {
        AccountUtil.saveUserToken(app, "user-token")
        val top = Robolectric.buildActivity(WebViewBaseActivity::class.java).setup()
        val web = webView(top.get())
        // With no postId the activity loads the site's root.
        assertEquals(site, shadowOf(web).lastLoadedUrl)
        // The cookie holds the stored token as gameCom, the app version as ver and the Android
        // release as os.
        assertEquals("gameCom=user-token; ver=1.0.1; os=android ${Build.VERSION.RELEASE}",
            CookieManager.getInstance().getCookie(site))

        // newIntent hands a postId to the running activity, which then loads that post's page.
        top.newIntent(Intent().putExtra("postId", "43"))
        assertEquals("${site}post/show/43", shadowOf(web).lastLoadedUrl)

        // Robolectric's WebView hands no key to its listener, so the listener is called as View would.
        val onKey = ReflectionHelpers.getField<View.OnKeyListener>(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener")
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // With no history to go back to, the listener returns false, so Back goes on to the
        // activity.
        assertFalse(onKey.onKey(web, KeyEvent.KEYCODE_BACK, back))
        shadowOf(web).setCanGoBack(true)
        // With history, the listener handles Back by calling goBack once.
        assertTrue(onKey.onKey(web, KeyEvent.KEYCODE_BACK, back))
        assertEquals(1, shadowOf(web).goBackInvocations)

        // Starting with a postId extra loads the post instead of the root.
        val post = Robolectric.buildActivity(WebViewBaseActivity::class.java,
            Intent(app, WebViewBaseActivity::class.java).putExtra("postId", "42")).setup()
        assertEquals("${site}post/show/42", shadowOf(webView(post.get())).lastLoadedUrl)
    }

    @Test
    fun otherHostsOpenOutsideAndTheFilePickerHandsBackTheImage() {
        val activity = Robolectric.buildActivity(WebViewBaseActivity::class.java).setup().get()
        val web = webView(activity)
        // The proxy answers getUrl with the given URL and every other method with null.
        fun request(url: String) = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(WebResourceRequest::class.java)) { _, method, _ -> if (method.name == "getUrl") Uri.parse(url) else null } as WebResourceRequest
        val client = shadowOf(web).webViewClient
        // A URL on the site's host returns false, so the WebView loads it itself and nothing is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(web, request("${site}post/show/1")))
        assertNull(shadowOf(app).nextStartedActivity)
        // A URL on another host returns true and is opened outside the app with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/page")))
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://other.example/page", view.dataString)

        var picked: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // Returning true means the activity keeps the callback and starts an image picker for a
        // result.
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { picked = it }, params))
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals("image/*", pick.intent.type)
        // receiveResult passes the pick back to the activity, which hands the chosen URI to the
        // callback as a one-item array.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://images/7")))
        assertArrayEquals(arrayOf(Uri.parse("content://images/7")), picked)
        // A cancelled pick is answered with null.
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { picked = it }, params))
        // A cancelled pick with no data intent must still answer the callback.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked)
    }

    @Test
    fun contactButtonOpensAMailChooserWithTheDeviceDetails() {
        // createUserKey saves a new key and returns it, and the mail body must name that key as
        // User ID.
        val userKey = AccountUtil.createUserKey(app)
        val activity = Robolectric.buildActivity(WebViewBaseActivity::class.java).setup().get()
        activity.findViewById<ImageButton>(R.id.contactBtn).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf(app.getString(R.string.inqueryAddress)), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals(app.getString(R.string.inquirySubject), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // Each line must appear in the body; the device ID is the first 16 characters of the UUID,
        // and the newline checks that no more characters follow.
        for (line in listOf("Version: 1.0.1", "OS: ${Build.VERSION.RELEASE}", "Model: ${Build.MODEL}",
                "Device ID: ${AccountUtil.getUUID(app)!!.substring(0, 16)}\n", "User ID: $userKey")) {
            assertTrue(line, body.contains(line))
        }
    }

    @Test
    fun resumingSixDaysAfterTheLastStopRefreshesTheToken() {
        val day = 86400000L
        val registered = registerThroughSplash()
        Exchanges().use { http ->
            AccountUtil.saveLastLaunchDate(app, System.currentTimeMillis() - 5 * day)
            // The last launch date was set five days back, which must not be enough for starting
            // and resuming to send a refresh.
            val web = Robolectric.buildActivity(WebViewBaseActivity::class.java).setup()
            // Stopping saves the current time as the last launch date.
            web.pause().stop()
            assertTrue(System.currentTimeMillis() - AccountUtil.getLastLaunchDate(app) < day)

            // Six days back is enough, so the next resume must refresh.
            AccountUtil.saveLastLaunchDate(app, System.currentTimeMillis() - 6 * day)
            web.restart().resume()
            waitUntil { AccountUtil.getUserToken(app) != registered }
            // Only the refresh from the six-day resume is expected.
            assertEquals(listOf("PUT /v1/refresh 200"), http.lines)
        }
    }
}
