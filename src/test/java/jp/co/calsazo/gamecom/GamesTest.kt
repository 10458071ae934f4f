/*
 * Checks that ApiResponseGames turns each entry of the "data" array into a game, reading every
 * field from its snake_case key and keeping the array's order. It also checks that ApiParamGames
 * lists only the parameters that were set, as name-value pairs.
 */
package jp.co.calsazo.gamecom

import jp.co.calsazo.gamecom.model.parameter.ApiParamGames
import jp.co.calsazo.gamecom.model.response.ApiResponseGames
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class GamesTest {
    @Test
    fun gamesResponseReadsEachFieldFromItsKeyAndQueryKeepsSetFields() {
        val games = ApiResponseGames(JSONObject("""{"data": [
            {"thumbnail": "t1.png", "category_color": "#ff0000", "category_name": "Puzzle", "game_category_id": "3", "game_id": "10", "name": "Blocks"},
            {"thumbnail": "t2.png", "category_color": "#00ff00", "category_name": "Racing", "game_category_id": "4", "game_id": "11", "name": "Cars"}]}""")).gameList
        assertEquals(listOf(listOf("t1.png", "#ff0000", "Puzzle", "3", "10", "Blocks"), listOf("t2.png", "#00ff00", "Racing", "4", "11", "Cars")),
            games.map { listOf(it.thumbnail, it.categoryColor, it.categoryName, it.gameCategoryId, it.gameId, it.name) })

        // Only keywords and page are given, so the list holds just those two pairs, with page as
        // an Int.
        assertEquals(listOf("keywords" to "cars", "page" to 2), ApiParamGames(keywords = "cars", page = 2).createParamList())
    }
}
