package jp.co.calsazo.gamecom.model.response

import org.json.JSONObject

/**
 * The answer of PUT /user/push; no caller reads its "data".
 */
class ApiResponseUserToken(responseObject: JSONObject)
