/*
 * Turns optional games-query filters into name–value pairs, skipping any that are null.
 */
package jp.co.calsazo.gamecom.model.parameter

class ApiParamGames(
    val keywords: String? = null,
    val category: String? = null,
    val limit: Int? = null,
    val page: Int? = null
) {
    fun createParamList(): List<Pair<String, Any>> {
        val list = mutableListOf<Pair<String, Any>>()
        keywords?.let { list.add("keywords" to it) }
        category?.let{list.add("category" to it)}
        limit?.let{list.add("limit" to it)}
        page?.let{list.add("page" to it)}
        // With all four fields null this returns an empty list.
        return list.toList()
    }
}
