/*
 * Four walkthrough pages; declaration order sets each page's pager position and indicator.
 */
package jp.co.calsazo.gamecom.walkthrough

enum class WalkThroughType {
    First,
    Second,
    Third,
    Fourth
}
