/*
 * Pairs the given token with an is_on flag fixed at "1".
 */
package jp.co.calsazo.gamecom.model.parameter

class ApiParamUserToken(val token: String) {
    fun createParamList(): List<Pair<String, Any>> {
        return listOf("token" to token, "is_on" to "1")
    }
}
