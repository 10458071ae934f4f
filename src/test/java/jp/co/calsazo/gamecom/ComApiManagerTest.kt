/*
 * Checks how ComApiManager handles a push-token request that is answered 401. It sends PUT
 * /v1/refresh with the stored user key and then sends the request again. When the refresh gets an
 * error, or no key is stored, the request fails and a later request tries the refresh again.
 * Exchanges records each HTTP exchange so the test can check them.
 */
package jp.co.calsazo.gamecom

import jp.co.calsazo.gamecom.api.ComApiManager
import jp.co.calsazo.gamecom.helper.PreferencesHelper
import jp.co.calsazo.gamecom.model.parameter.ApiParamRefresh
import jp.co.calsazo.gamecom.model.parameter.ApiParamUserToken
import jp.co.calsazo.gamecom.utils.AccountUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ComApiManagerTest {
    @Test
    fun unauthorizedPushRefreshesOnceWithTheStoredKeyAndIsReplayedEachTime() {
        val app = RuntimeEnvironment.getApplication()
        registerThroughSplash()
        // The server issues a newer token, so the one that the app holds is stale.
        var newer: String? = null
        val userKey = PreferencesHelper.userKey!!
        // The refresh body is built from the stored key and from the stored secret passed through
        // AccountUtil.createApiSecret, and only the success callback does anything.
        ComApiManager.requestRefresh(ApiParamRefresh(userKey, AccountUtil.createApiSecret(PreferencesHelper.secret!!)), { newer = it.token }, {})
        waitUntil { newer != null }
        Exchanges().use { http ->
            repeat(2) { round ->
                http.clear()
                var pushed = false
                // The failure callback calls fail with its message, so any error ends the test.
                ComApiManager.requestUserPush(app, ApiParamUserToken("fcm-$round"), { pushed = true }, { fail(it) })
                waitUntil { pushed }
                // Both rounds expect the same three exchanges: the push is refused, one refresh
                // follows, and the same push is sent again and accepted.
                assertEquals(listOf("PUT /v1/user/push 401", "PUT /v1/refresh 200", "PUT /v1/user/push 200"), http.lines)
                // The second body belongs to the refresh, and it must carry the key that
                // registration stored.
                assertEquals(true, http.bodies[1].startsWith("user_key=$userKey&secret="))
            }
        }
    }

    @Test
    fun aRefreshThatFailsOrCantBeSentFailsTheQueuedRequestAndTheNextTries() {
        val app = RuntimeEnvironment.getApplication()
        registerThroughSplash()
        // A token that the server never issued makes the first push of each round get 401.
        AccountUtil.saveUserToken(app, "stale")
        // With an unknown key the refresh is answered 404, and nothing more is sent after it.
        val refused = listOf("PUT /v1/user/push 401", "PUT /v1/refresh 404")
        Exchanges().use { http ->
            // "" is no stored key: no refresh is sent.
            for ((userKey, sent) in listOf("unknown" to refused, "" to listOf("PUT /v1/user/push 401"), "unknown" to refused)) {
                http.clear()
                AccountUtil.saveUserKey(app, userKey)
                var failed: String? = null
                // Success fails the test, and the loop waits on the failure callback's message.
                ComApiManager.requestUserPush(app, ApiParamUserToken("fcm"), { fail() }, { failed = it })
                waitUntil { failed != null }
                // The third round repeats the first, so neither a refused refresh nor a missing
                // key stops the next request from trying a refresh.
                assertEquals(sent, http.lines)
            }
        }
    }
}
