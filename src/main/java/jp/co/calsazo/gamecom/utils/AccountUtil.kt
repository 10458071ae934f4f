/*
 * Collects device-info helpers, random identifier generation and SharedPreferences storage for the
 * UUID, user token, user key, FCM token, first-launch flag and last launch date. Each value lives
 * in its own private preferences file named after its key, through the application context.
 * Getters fall back to "", false or 0 when nothing is stored. Writes use apply(), so they are
 * visible to later reads at once while the disk write finishes asynchronously. Generated
 * identifiers come from the single shared SecureRandom.
 */
package jp.co.calsazo.gamecom.utils

import android.content.Context
import java.security.SecureRandom

object AccountUtil {
    /**
     * One SecureRandom instance is shared by every call of createRandomString.
     */
    private val random = SecureRandom()

    fun getAppVersion(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }

    fun getSysVersion(): String {
        return android.os.Build.VERSION.RELEASE
    }

    fun getDeviceModel(): String {
        return android.os.Build.MODEL
    }

    /**
     * Each call makes a new 32-character key and overwrites any previously stored USER_ID value,
     * so getUserKey returns the latest one.
     */
    fun createUserKey (context: Context): String {
        val userId = createRandomString(32)
        saveUserKey (context, userId)
        return userId
    }

    fun createSecret (): String {
        return createRandomString(16)
    }

    fun createApiSecret (secret: String): String {
        // Appends the current Unix time in whole seconds; for example, secret "abc" at
        // 1700000000123 ms gives "abc|(COM1700000000)".
        return "${secret}|(COM${System.currentTimeMillis() / 1000})"
    }

    // ユニークなIDを生成
    fun getUUID(context: Context): String? {
        // A new id is generated and saved only while the stored value is empty, so later calls
        // return the same id until the preferences are cleared.
        val pref = context.applicationContext.getSharedPreferences("UUID", Context.MODE_PRIVATE)
        var uuid = pref.getString("UUID", "")
        if (uuid != null && uuid.isEmpty()) {
            uuid = createRandomString(32)
            saveUUID(context, uuid)
        }
        return uuid
    }

    fun saveUUID(context: Context, uuid: String?) {
        val pref = context.applicationContext.getSharedPreferences("UUID", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString("UUID", uuid)
        editor.apply()
    }

    fun getUserToken(context: Context): String? {
        val pref = context.applicationContext.getSharedPreferences("USER_TOKEN", Context.MODE_PRIVATE)
        // Returns "" when no token was saved, which is what onNewToken tests before sending.
        return pref.getString("USER_TOKEN", "")
    }

    fun saveUserToken(context: Context, userToken: String?){
        val pref = context.applicationContext.getSharedPreferences("USER_TOKEN", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString("USER_TOKEN", userToken)
        editor.apply()
    }

    fun getUserKey (context: Context): String? {
        val pref = context.applicationContext.getSharedPreferences("USER_ID", Context.MODE_PRIVATE)
        return pref.getString("USER_ID", "")
    }

    fun saveUserKey(context: Context, userId: String) {
        val pref = context.applicationContext.getSharedPreferences("USER_ID", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString("USER_ID", userId)
        editor.apply()
    }

    fun saveFCMToken(context: Context, token: String) {
        val pref = context.applicationContext.getSharedPreferences("USER_KEY_FCM_TOKEN", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString("USER_KEY_FCM_TOKEN", token)
        editor.apply()
    }

    fun getFCMToken(context: Context): String {
        val pref = context.applicationContext.getSharedPreferences("USER_KEY_FCM_TOKEN", Context.MODE_PRIVATE)
        // The non-null default means a missing token comes back as "" rather than null.
        return pref.getString("USER_KEY_FCM_TOKEN", "")!!
    }

    private fun createRandomString(len: Int): String {

        // 26 + 26 + 10 = 62 characters; each position draws an index from 0 to 61.
        val chars = ('a'..'z') + ('A'..'Z') + ('0'..'9')

        return (1..len)
            .map { random.nextInt(chars.size) }
            .map(chars::get)
            .joinToString("")
    }

    fun getIsFirstTime (context: Context) : Boolean {
        val pref = context.applicationContext.getSharedPreferences("LAUNCHED", Context.MODE_PRIVATE)
        // The stored flag is inverted, so this returns true until saveIsFirstTime(context, true)
        // records a launch.
        return !pref.getBoolean("LAUNCHED", false)
    }

    fun saveIsFirstTime (context: Context, launched: Boolean) {
        val pref = context.applicationContext.getSharedPreferences("LAUNCHED", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putBoolean("LAUNCHED", launched)
        editor.apply()
    }

    fun getLastLaunchDate (context: Context) : Long {
        val pref = context.applicationContext.getSharedPreferences("USER_KEY_INSTALL_DATE", Context.MODE_PRIVATE)
        // Returns 0 when no value was saved; the unit is whatever the caller stored.
        return pref.getLong("USER_KEY_INSTALL_DATE", 0)
    }

    fun saveLastLaunchDate (context: Context, lastLaunchDate: Long) {
        val pref = context.applicationContext.getSharedPreferences("USER_KEY_INSTALL_DATE", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putLong("USER_KEY_INSTALL_DATE", lastLaunchDate)
        editor.apply()
    }
}
