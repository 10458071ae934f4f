/*
 * Writes debug messages to Android's log, always under the tag GameCom.
 */
package jp.co.calsazo.gamecom.debug

import android.util.Log

object Debug {
    fun printLog(message: String) {
        Log.d("GameCom", message)
    }
}
