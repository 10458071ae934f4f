package jp.co.calsazo.gamecom.model

import org.json.JSONObject

/**
 * Construction throws if any of its keys is missing or not a string, despite nullable fields.
 */
class Game(jsonObject: JSONObject) {
    var thumbnail: String? = jsonObject["thumbnail"] as String
    var categoryColor: String? = jsonObject["category_color"] as String
    var categoryName: String? = jsonObject["category_name"] as String
    var gameCategoryId: String? = jsonObject["game_category_id"] as String
    var gameId: String? = jsonObject["game_id"] as String
    var name: String? = jsonObject["name"] as String
}
