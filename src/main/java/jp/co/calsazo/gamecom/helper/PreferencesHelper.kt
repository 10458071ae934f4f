package jp.co.calsazo.gamecom.helper

import android.content.Context
import jp.co.calsazo.gamecom.utils.AccountUtil

/**
 * Values that ComApiManager needs without a Context. Both are null while nothing is stored.
 */
object PreferencesHelper {
    lateinit var context: Context

    // The key that AccountUtil.createUserKey saved; AccountUtil.getUserKey gives "" while none is.
    val userKey: String?
        get() = AccountUtil.getUserKey(context)?.ifEmpty { null }

    // The secret made for registration.
    var secret: String?
        get() = context.getSharedPreferences("SECRET", Context.MODE_PRIVATE).getString("SECRET", null)
        set(value) = context.getSharedPreferences("SECRET", Context.MODE_PRIVATE).edit().putString("SECRET", value).apply()
}
