package jp.co.calsazo.gamecom.helper

import android.app.Application
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import jp.co.calsazo.gamecom.R
import jp.co.calsazo.gamecom.utils.AccountUtil

object EncryptionHelper {
    /**
     * Encrypts AccountUtil.createApiSecret(secret) with AES-CBC under the key in R.string.api_secret_key,
     * and returns Base64 of the random IV followed by the cipher text.
     */
    fun createEncryptSecretForApi(secret: String, application: Application): String {
        val key = SecretKeySpec(application.getString(R.string.api_secret_key).toByteArray(), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val encrypted = cipher.doFinal(AccountUtil.createApiSecret(secret).toByteArray())
        return Base64.encodeToString(cipher.iv + encrypted, Base64.NO_WRAP)
    }
}
