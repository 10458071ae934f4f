/*
 * Picks the app's first screen. With a stored user token it moves on at once. Without one, it
 * saves a new secret, registers, stores the returned token, sends any stored FCM token, then moves
 * on. Moving on opens the walkthrough or the web view and finishes the splash. A registration
 * failure shows a blocking dialog whose OK closes the activity.
 */
package jp.co.calsazo.gamecom.splash

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import jp.co.calsazo.gamecom.R
import jp.co.calsazo.gamecom.api.ComApiManager
import jp.co.calsazo.gamecom.helper.EncryptionHelper
import jp.co.calsazo.gamecom.helper.PreferencesHelper
import jp.co.calsazo.gamecom.model.parameter.ApiParamRegister
import jp.co.calsazo.gamecom.model.parameter.ApiParamUserToken
import jp.co.calsazo.gamecom.utils.AccountUtil
import jp.co.calsazo.gamecom.walkthrough.WalkthroughActivity
import jp.co.calsazo.gamecom.webview.WebViewBaseActivity

class SplashActivity : AppCompatActivity() {
    // Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        //ユーザートークンがあるかどうかで挙動が変わる
        val userToken = AccountUtil.getUserToken(applicationContext)
        // The !! throws if getUserToken returns null; only an empty token triggers registration.
        if (userToken!!.isEmpty()) {
            //ユーザートークンがない場合はユーザー登録
            ComApiManager.requestRegister(
                ApiParamRegister(
                    AccountUtil.createUserKey(applicationContext),
                    EncryptionHelper.createEncryptSecretForApi(
                        // Kept for the token refresh that ComApiManager sends on a 401.
                        AccountUtil.createSecret().also { PreferencesHelper.secret = it },
                        application
                    )
                ),
                {
                    AccountUtil.saveUserToken(applicationContext, it.token)

                    // Push registration runs only when an FCM token is already stored, and both of
                    // its callbacks do nothing.
                    if (AccountUtil.getFCMToken(applicationContext).isNotEmpty()) {
                        ComApiManager.requestUserPush(applicationContext,
                            ApiParamUserToken(AccountUtil.getFCMToken(applicationContext)),
                            {},
                            {})
                    }

                    changeActivity()
                },
                {
                    showAlertDialog(it)
                }
            )
        } else {
            changeActivity()
        }
    }

    //Private Methods
    private fun changeActivity() {
        // The walkthrough opens when getIsFirstTime returns true; otherwise the web view opens.
        if (AccountUtil.getIsFirstTime(this)) {
            AccountUtil.saveIsFirstTime(this, true)
            val intent = Intent(this, WalkthroughActivity::class.java)
            startActivity(intent)
        } else {
            val intent = Intent(this, WebViewBaseActivity::class.java)
            startActivity(intent)
        }
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish()
    }

    private fun showAlertDialog(message: String?) {
        // No dialog once the activity is destroyed, as its window can no longer host one.
        if (isDestroyed) return
        // runOnUiThread lets this be called from any thread, while the dialog is still built on
        // the UI thread.
        runOnUiThread {
            AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(
                    getString(R.string.ok),
                    DialogInterface.OnClickListener { dialog, id ->
                        finish()
                    })
                .create()
                .show()
        }
    }
}
