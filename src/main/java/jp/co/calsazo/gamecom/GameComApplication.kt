package jp.co.calsazo.gamecom

import android.app.Application
import jp.co.calsazo.gamecom.helper.PreferencesHelper

class GameComApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Whatever starts the process (launcher, push, notification), the helper gets its context.
        PreferencesHelper.context = this
    }
}
