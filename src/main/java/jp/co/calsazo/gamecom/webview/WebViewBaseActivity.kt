/*
 * Shows the app's site in a WebView, sending the user's token, app version and OS as cookies, and
 * opens a given post when a postId extra arrives at launch or later. Links to other hosts open in
 * an outside viewer. A page's file input opens an image picker, and the picked image comes back
 * through onActivityResult. ComChromeClient stores the picker callback in a top-level variable
 * before launching, and onActivityResult must answer and clear it. onStop stores a timestamp that
 * onResume reads to decide whether to refresh the token.
 */
package jp.co.calsazo.gamecom.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.util.Calendar
import jp.co.calsazo.gamecom.R
import jp.co.calsazo.gamecom.api.ComApiManager
import jp.co.calsazo.gamecom.model.parameter.ApiParamRefresh
import jp.co.calsazo.gamecom.utils.AccountUtil

class WebViewBaseActivity : FragmentActivity() {

    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview_base)

        // Set before the clients are attached, because both nested clients reach the activity only
        // through this top-level reference.
        webViewActivity = this
        webView = findViewById(R.id.baseWebView)
        val ws = webView!!.settings
        ws.javaScriptEnabled = true
        webView!!.webChromeClient = ComChromeClient()
        webView!!.webViewClient = ComWebbViewClient()

        // Three name=value pairs joined by "; ", which the next steps split apart and store one by
        // one.
        val cookieString = "gameCom=${AccountUtil.getUserToken(applicationContext)}; ver=${AccountUtil.getAppVersion(applicationContext)}; os=android ${AccountUtil.getSysVersion()}"

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // setCookie takes one cookie at a time: what follows a "; " would be read as its attributes.
        cookieString.split("; ").forEach { cookieManager.setCookie("https://www.app-site.example/", it) }
        cookieManager.flush()
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        val postId = intent.getStringExtra("postId")
        // An empty postId falls back to the site root, the same as a missing one.
        if( postId != null && postId.length > 0) {
            this.webView!!.loadUrl("https://www.app-site.example/post/show/${postId}")
        } else {
            this.webView!!.loadUrl("https://www.app-site.example/")
        }

        this.findViewById<ImageButton>(R.id.contactBtn).setOnClickListener {
            val intent = Intent()
            var mailBody = getString(R.string.contactBody)
            mailBody += "Version: " + AccountUtil.getAppVersion(applicationContext) + "\n"
            mailBody += "OS: " + AccountUtil.getSysVersion() + "\n"
            mailBody += "Model: " + AccountUtil.getDeviceModel() + "\n"
            // Only the first 16 characters of the ID go into the mail; if the ID is null, the safe
            // call passes null on and the text "null" is appended.
            mailBody += "Device ID: " + AccountUtil.getUUID(applicationContext)?.substring(0, 16) + "\n"
            mailBody += "User ID: " + AccountUtil.getUserKey(applicationContext) + "\n\n"
            mailBody += "内容:　"

            intent.action = Intent.ACTION_SEND
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.inqueryAddress)))
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.inquirySubject))
            intent.putExtra(Intent.EXTRA_TEXT, mailBody)
            startActivity(Intent.createChooser(intent, getString(R.string.setting_contact_choose_email)))
        }

        // 戻るボタンの設定
        this.webView!!.setOnKeyListener(View.OnKeyListener { _, keyCode, event ->
            var result = false
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Only the key-down is consumed, so one press goes back one page. With no history,
                // false lets the activity handle back as usual.
                if (event.action == KeyEvent.ACTION_DOWN && this.webView!!.canGoBack()) {
                    result = true
                    this.webView!!.goBack()
                }
            }
            result
        })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val postId = intent.getStringExtra("postId")
        // Unlike onCreate, a missing or empty postId leaves the current page as it is.
        if(postId != null && postId.length > 0) {
          this.webView!!.loadUrl("https://www.app-site.example/post/show/${postId}")
        }
    }

    // 前回起動から6日以上経過していればトークンを更新する
    override fun onResume() {
        super.onResume()
        val currentDate = Calendar.getInstance()
        val currentTime = currentDate.time.time
        val lastLaunchDate = AccountUtil.getLastLaunchDate(applicationContext)
        // Counts whole days elapsed, rounded down: 5.9 days gives 5, so no refresh is made.
        val passageTime = (currentTime - lastLaunchDate) / 86400000

        // A stored value of zero means no stop has been recorded yet, so the first launch never
        // refreshes.
        if (lastLaunchDate != 0L && passageTime >= 6) {
            val userKey = AccountUtil.getUserKey(applicationContext) as String
            val secret = AccountUtil.createSecret()
            val apiSecret = AccountUtil.createApiSecret(secret)
            val refreshParam = ApiParamRefresh(userKey, apiSecret)
            // Only a successful response stores the new token, and failures are ignored. The
            // cookie set in onCreate is not updated here.
            ComApiManager.requestRefresh(refreshParam, { response ->
                AccountUtil.saveUserToken(applicationContext, response.token)
            }, { })
        }
    }

    override fun onStop() {
        super.onStop()
        val currentDate = Calendar.getInstance()
        val currentTime = currentDate.time

        // Saved on every stop, so the six-day count starts from when the user last left this
        // screen.
        AccountUtil.saveLastLaunchDate(applicationContext, currentTime.time)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only the lower 16 bits are compared, since FragmentActivity may add fragment bits above
        // them.
        if ((0xffff and requestCode) == FILECHOOSER_RESULTCODE) {
            if (null == mFilePathCallback) {
                super.onActivityResult(requestCode, resultCode, intent)
                return
            }
            if (resultCode == Activity.RESULT_OK) {
                // Get the File Uri
                val result = intent!!.dataString as String
                // Answering and then clearing the callback lets the page accept a later pick.
                mFilePathCallback!!.onReceiveValue(arrayOf(Uri.parse(result)))
                mFilePathCallback = null
            } else {
                // A cancelled pick is answered too, or the page's file input opens no picker again.
                mFilePathCallback!!.onReceiveValue(null)
                mFilePathCallback = null
            }
        }
    }

    class ComWebbViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url
            // Any other host opens outside the app. It needs the new-task flag because it starts
            // from the application context, not an activity.
            if(url.host != "www.app-site.example") {
                val intent = Intent(Intent.ACTION_VIEW, request.url)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ContextCompat.startActivity(webViewActivity!!.applicationContext, intent, null)
                return true
            }
            return super.shouldOverrideUrlLoading(view, request)
        }
    }

    class ComChromeClient : WebChromeClient() {
        override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
            // An older pending callback is answered with null before it is replaced, so it is not
            // left waiting.
            if (null != mFilePathCallback) {
                mFilePathCallback!!.onReceiveValue(null)
            }
            mFilePathCallback = filePathCallback
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "image/*"
            // The result returns to the activity's onActivityResult under FILECHOOSER_RESULTCODE.
            ActivityCompat.startActivityForResult(webViewActivity as Activity, intent, FILECHOOSER_RESULTCODE, null)
            return true
        }
    }
}
