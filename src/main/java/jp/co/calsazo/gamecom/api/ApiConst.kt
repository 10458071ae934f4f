/*
 * Groups the app's compile-time constants for talking to the portal API: hosts, endpoint paths,
 * header names and values, the 401 status code, and JSON keys for responses and request
 * parameters.
 */
package jp.co.calsazo.gamecom.api

object ApiConst {
    // URL
    // ベースURL
    const val BASE_URL = "https://api.sample-portal.example"
    const val comTopUrl = "http://www.sample-portal.example/"
    /**
     * Unlike comTopUrl, this host string carries no scheme and no trailing slash.
     */
    const val prefixUrl = "www.sample-portal.example"

    // 投稿URL作成
    const val URL_POST_SHOW = "post/show/"                  // 投稿画面遷移URL
    /**
     * Contains no regex metacharacters, so as a pattern it matches the literal text.
     */
    const val URL_POST_REGEX = "PID="                       // 投稿画面遷移URL作成正規表現

    // API
    const val VERSION_PATH = "/v1"
    /**
     * Endpoint paths begin with a slash, like VERSION_PATH.
     */
    const val API_REGISTER = "/register"
    const val API_REFRESH = "/refresh"
    const val API_PUSH = "/user/push"
    const val API_GAMES = "/games"

    // ヘッダー
    const val HEADER_VER = "ver"
    const val HEADER_OS = "os"
    const val HEADER_AUTHORIZATION = "Authorization"
    /**
     * The trailing space is part of the value, so any text appended after it stays separated by a
     * space.
     */
    const val HEADER_VALUE_ANDROID = "android "
    const val HEADER_VALUE_GAMECOM = "gameCom"

    // ステータスコード
    const val STATUS_CODE_UNAUTHORIZED = 401    // 認証エラー

    // レスポンスJSONキー
    // 共通
    const val RESPONSE_KEY_DATA = "data"
    // ゲーム一覧
    const val RESPONSE_KEY_CATEGORY_COLOR = "category_color"
    const val RESPONSE_KEY_CATEGORY_NAME = "category_name"
    const val RESPONSE_KEY_GAME_CATEGORY_ID = "game_category_id"
    const val RESPONSE_KEY_GAME_ID = "game_id"
    const val RESPONSE_KEY_NAME = "name"
    const val RESPONSE_KEY_THUMBNAIL = "thumbnail"

    // パラメータキー
    const val PARAMETER_KEY_TOKEN = "token"
    const val PARAMETER_KEY_SECRET = "secret"
    const val PARAMETER_KEY_USER_KEY = "user_key"
    const val PARAMETER_KEY_IS_ON = "is_on"
    const val PARAMETER_KEY_PAGE = "page"
    const val PARAMETER_KEY_LIMIT = "limit"
    const val PARAMETER_KEY_CATEGORY = "category"
    const val PARAMETER_KEY_KEYWORDS = "keywords"
}
