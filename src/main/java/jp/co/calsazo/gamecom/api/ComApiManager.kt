/*
 * Sends HTTP requests through Fuel to one base URL, turns JSON replies into response types, and
 * recovers from 401 replies by refreshing the token once and replaying the requests that failed.
 * The request* functions build parameters and hand off to get, post or put, which route a 401 to
 * controllRefresh and any other reply to the caller's handlers. isRefreshing and apiStackList are
 * shared state: while a refresh is in flight, further 401s only join the list. setAuthHeader and
 * removeAuthHeader edit the same map that init gives FuelManager as base headers. When a refresh
 * fails or no credentials are stored, failQueued passes the message to every queued errorHandler.
 */
package jp.co.calsazo.gamecom.api

import android.content.Context
import android.os.Build

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelManager

import jp.co.calsazo.gamecom.debug.Debug
import jp.co.calsazo.gamecom.helper.PreferencesHelper
import jp.co.calsazo.gamecom.model.parameter.ApiParamRefresh
import jp.co.calsazo.gamecom.model.parameter.ApiParamRegister
import jp.co.calsazo.gamecom.model.parameter.ApiParamUserToken
import jp.co.calsazo.gamecom.model.response.ApiResponseRefresh
import jp.co.calsazo.gamecom.model.response.ApiResponseRegister
import jp.co.calsazo.gamecom.model.response.ApiResponseUserToken
import jp.co.calsazo.gamecom.utils.AccountUtil

import org.json.JSONObject

object ComApiManager {

    private const val baseUrl = "https://api.sample-service.example/v1"
    /**
     * Set to true when a refresh starts and back to false when its answer arrives or failQueued
     * runs, so each burst of 401s sends only one refresh.
     */
    private var isRefreshing = false
    /**
     * Default headers for every request; on an API 30 device "os" is "android 30". The
     * "Authorization" key is added and removed at runtime.
     */
    private val headerMap = mutableMapOf(
        "ver" to "1.0.1",
        "os" to "android ${Build.VERSION.SDK_INT}"
    )

    // トークン更新待ちのリクエスト
    private var apiStackList: MutableList<ApiStack> = ArrayList()

    /**
     * Runs on first access to the object, so the headers are in place before any request below is
     * built.
     */
    init {
        FuelManager.instance.baseHeaders = headerMap
    }

    /**
     * Replaces any earlier value, so the token "abc" gives exactly one header, "Bearer abc".
     */
    fun setAuthHeader(token: String) {
        headerMap["Authorization"] = "Bearer $token"
    }

    private fun removeAuthHeader() {
        headerMap.remove("Authorization")
    }

    /**
     * Sends parameters by POST and wraps the parsed JSON in ApiResponseRegister before calling
     * back.
     */
    fun requestRegister(
        param: ApiParamRegister,
        successHendler: (ApiResponseRegister) -> Unit,
        errorHandler: (String) -> Unit
    ) {
        post(
            "$baseUrl/register",
            param.createParamList(),
            { response -> successHendler(ApiResponseRegister(response)) },
            errorHandler
        )
    }

    /**
     * Used by controllRefresh. The refresh goes by PUT, so its reply takes the same 401 and error
     * routing as the other PUT calls.
     */
    fun requestRefresh(
        param: ApiParamRefresh,
        successHendler: (ApiResponseRefresh) -> Unit,
        errorHandler: (String) -> Unit
    ) {
        put(
            "$baseUrl/refresh",
            param.createParamList(),
            { response -> successHendler(ApiResponseRefresh(response)) },
            errorHandler
        )
    }

    /**
     * The cast needs getUserToken to return a non-null String, or it throws before any request is
     * made. The stored token is set as the header just before the PUT.
     */
    fun requestUserPush(
        context: Context,
        param: ApiParamUserToken,
        successHendler: (ApiResponseUserToken) -> Unit,
        errorHandler: (String) -> Unit
    ) {
        val userToken = AccountUtil.getUserToken(context) as String
        setAuthHeader(userToken)
        put(
            "$baseUrl/user/push",
            param.createParamList(),
            { response ->
                successHendler(
                    ApiResponseUserToken(response)
                )
            },
            errorHandler
        )
    }

    /**
     * Holds everything needed to send a request again, including the first caller's callbacks, so
     * a replayed reply still reaches the code that made the request.
     */
    internal class ApiStack(
        val method: ApiMethod,
        val requestUrl: String,
        val parameters: List<Pair<String, Any>>,
        val successHendler: (JSONObject) -> Unit,
        val errorHandler: (String) -> Unit
    ) {
        enum class ApiMethod(val rawValue: Int) {
            get(1),
            post(2),
            put(3)
        }
    }

    /**
     * Every 401 adds a request here, but only the first one while isRefreshing is false starts a
     * refresh. If three calls return 401 in a row, the first sends the refresh and the other two
     * only queue. On success, all three are sent again with the new token.
     */
    internal fun controllRefresh(apiStack: ApiStack) {
        //スタック型にする
        apiStackList.add(apiStack)

        if (!isRefreshing) {
            //再度ヘッダーを作り直すためにここで一度Authorizationを削除しておく
            removeAuthHeader()
            //reqreshの重複リクエストは避ける
            isRefreshing = true
            // When userKey or secret is null, no refresh is sent and the queued requests fail.
            PreferencesHelper.userKey?.let { userKey ->
                PreferencesHelper.secret?.let { secret ->
                    val api = ApiParamRefresh(userKey, AccountUtil.createApiSecret(secret))
                    // The secret is passed through AccountUtil.createApiSecret before it goes into
                    // the refresh parameters.
                    requestRefresh(
                        api,
                        { response ->
                            // The answer has come, so the next 401 sends a refresh again.
                            isRefreshing = false
                            response.token?.let { token ->
                                //headerのtoken更新
                                setAuthHeader(token)
                                //スタックにためたapiを再実行
                                for (stack in apiStackList) {
                                    // Each request is replayed through the helper that first sent
                                    // it. If a replay gets another 401, it queues again and starts
                                    // a new refresh.
                                    when (stack.method) {
                                        ApiStack.ApiMethod.get -> get(
                                            stack.requestUrl,
                                            stack.parameters,
                                            stack.successHendler,
                                            stack.errorHandler
                                        )
                                        ApiStack.ApiMethod.post -> post(
                                            stack.requestUrl,
                                            stack.parameters,
                                            stack.successHendler,
                                            stack.errorHandler
                                        )
                                        ApiStack.ApiMethod.put -> put(
                                            stack.requestUrl,
                                            stack.parameters,
                                            stack.successHendler,
                                            stack.errorHandler
                                        )
                                    }
                                }
                            }
                            // Runs after the loop, so the requests that were just replayed are not
                            // kept for the next refresh.
                            apiStackList.clear()
                        },
                        { /* refresh失敗時はlogoutもしない */
                            failQueued(it)
                        })
                }
            } ?: failQueued("No user key or secret is stored for the token refresh")
        }
    }

    // No new token comes: each queued request's errorHandler gets the message, and the next 401
    // sends a refresh again.
    private fun failQueued(message: String) {
        // Resetting this first means a 401 raised from inside an errorHandler can start a new
        // refresh.
        isRefreshing = false
        // The list is copied and cleared before any handler runs. A request that a handler starts,
        // and that gets a 401, then joins a fresh list and is not dropped with the failed ones.
        val failed = apiStackList.toList()
        apiStackList.clear()
        failed.forEach { it.errorHandler(message) }
    }

    internal fun get(
        requestUrl: String,
        parameters: List<Pair<String, Any>>,
        successHendler: (JSONObject) -> Unit,
        errorHandler: (String) -> Unit
    ) {
        // Logs the request and the response, then branches on the status code.
        Fuel.get(requestUrl, parameters).response { request, response, result ->
            Debug.printLog("【request】\n$request")
            Debug.printLog("【response】\n$response")

            // A 401 goes to the token refresh instead of errorHandler. The caller hears nothing
            // until the request is replayed or the refresh fails.
            when (response.statusCode) {
                ApiConst.STATUS_CODE_UNAUTHORIZED -> {
                    controllRefresh(
                        ApiStack(
                            ApiStack.ApiMethod.get,
                            requestUrl,
                            parameters,
                            successHendler,
                            errorHandler
                        )
                    )
                }
                else -> {
                    // Fuel's Result gives the body bytes or a FuelError, and each one leads to its
                    // own handler.
                    val (data, error) = result

                    data?.let {
                        // The body is read as a string and parsed. A body that is not a JSON
                        // object makes JSONObject throw, and successHendler is not called.
                        successHendler(JSONObject(String(data)))
                    }
                    error?.let {
                        Debug.printLog("【error】\n$error")
                        errorHandler(error.localizedMessage)
                    }
                }
            }
        }
    }

    /**
     * Works the same way as get but writes no debug logs.
     */
    internal fun post(
        requestUrl: String,
        parameters: List<Pair<String, Any>>,
        successHendler: (JSONObject) -> Unit,
        errorHandler: (String) -> Unit
    ) {
        Fuel.post(requestUrl, parameters).response { _, response, result ->
            when (response.statusCode) {
                ApiConst.STATUS_CODE_UNAUTHORIZED -> {
                    controllRefresh(
                        ApiStack(
                            ApiStack.ApiMethod.post,
                            requestUrl,
                            parameters,
                            successHendler,
                            errorHandler
                        )
                    )
                }
                else -> {
                    val (data, error) = result

                    data?.let {
                        successHendler(JSONObject(String(data)))
                    }
                    error?.let {
                        errorHandler(error.localizedMessage)
                    }
                }
            }
        }
    }

    /**
     * Private, so only requestRefresh, requestUserPush and the replay in controllRefresh send
     * PUTs. It logs the same way get does.
     */
    private fun put(
        requestUrl: String,
        parameters: List<Pair<String, Any>>,
        successHendler: (JSONObject) -> Unit,
        errorHandler: (String) -> Unit
    ) {
        Fuel.put(requestUrl, parameters).response { request, response, result ->
            Debug.printLog("【request】\n$request")
            Debug.printLog("【response】\n$response")
            when (response.statusCode) {
                ApiConst.STATUS_CODE_UNAUTHORIZED -> {
                    controllRefresh(
                        ApiStack(
                            ApiStack.ApiMethod.put,
                            requestUrl,
                            parameters,
                            successHendler,
                            errorHandler
                        )
                    )
                }
                else -> {
                    val (data, error) = result

                    data?.let {
                        successHendler(JSONObject(String(data)))
                    }
                    error?.let {
                        Debug.printLog("【error】\n$error")
                        errorHandler(error.localizedMessage)
                    }
                }
            }
        }
    }
}
