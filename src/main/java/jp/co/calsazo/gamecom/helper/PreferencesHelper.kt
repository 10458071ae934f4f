package jp.co.calsazo.gamecom.helper

import android.content.Context

/**
 * Values that ComApiManager needs without a Context. Both are null while nothing is stored.
 */
object PreferencesHelper {
    lateinit var context: Context

    // AccountUtil.createUserKey saves it here.
    val userKey: String?
        get() = context.getSharedPreferences("USER_ID", Context.MODE_PRIVATE).getString("USER_ID", null)

    // The secret made for registration.
    var secret: String?
        get() = context.getSharedPreferences("SECRET", Context.MODE_PRIVATE).getString("SECRET", null)
        set(value) = context.getSharedPreferences("SECRET", Context.MODE_PRIVATE).edit().putString("SECRET", value).apply()
}
