/*
 * Reads the token from the string under "data", throwing otherwise.
 */
package jp.co.calsazo.gamecom.model.response

import org.json.JSONObject

class ApiResponseRefresh(responseObject: JSONObject) {
    var token: String? =responseObject["data"] as String
}
