/*
 * Parses the "data" array of a games response into Game objects, keeping array order. Construction
 * throws if "data" is missing or not a JSON array, or if any element fails Game parsing.
 */
package jp.co.calsazo.gamecom.model.response

import jp.co.calsazo.gamecom.model.Game
import org.json.JSONArray
import org.json.JSONObject

class ApiResponseGames(responseObject: JSONObject) {
    var gameList:List<Game> = listOf()

    init{
        val gameList= mutableListOf<Game>()

        val dataArray=responseObject["data"] as JSONArray
        for (i in 0 until dataArray.length()) {
            val gameObject=dataArray.getJSONObject(i)
            val game=Game(gameObject)
            gameList.add(game)
        }
        this.gameList=gameList
    }
}
