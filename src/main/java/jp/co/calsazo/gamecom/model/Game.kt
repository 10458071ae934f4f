package jp.co.calsazo.gamecom.model

import org.json.JSONObject

/**
 * Construction throws if "thumbnail" is missing or not a string, despite nullable fields.
 */
class Game(jsonObject: JSONObject) {
    var thumbnail: String? = jsonObject["thumbnail"] as String
    var categoryColor: String? = jsonObject["thumbnail"] as String
    var categoryName: String? = jsonObject["thumbnail"] as String
    var gameCategoryId: String? = jsonObject["thumbnail"] as String
    var gameId: String? = jsonObject["thumbnail"] as String
    var name: String? = jsonObject["thumbnail"] as String
}
