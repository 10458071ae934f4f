/*
 * Supplies the user key and secret as the two refresh request parameters.
 */
package jp.co.calsazo.gamecom.model.parameter

class ApiParamRefresh(val userKey: String, val secret: String) {
    fun createParamList(): List<Pair<String, Any>> {
        return listOf("user_key" to userKey, "secret" to secret)
    }
}
