package jp.co.calsazo.gamecom

import android.os.Looper
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import java.util.concurrent.CopyOnWriteArrayList
import jp.co.calsazo.gamecom.splash.SplashActivity
import jp.co.calsazo.gamecom.utils.AccountUtil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, where Fuel's callbacks land, until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Launches the splash with no stored token, as on a first launch, and returns the token it saved. */
fun registerThroughSplash(): String {
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    waitUntil { splash.isFinishing }
    return AccountUtil.getUserToken(RuntimeEnvironment.getApplication())!!
}

/** Records "METHOD path status" and the Authorization header of every request that the API stand-in answers. */
class Exchanges : AutoCloseable {
    val lines = CopyOnWriteArrayList<String>()
    val authorizations = CopyOnWriteArrayList<String?>()
    val bodies = CopyOnWriteArrayList<String>()
    private val recorder: ((Request, Response) -> Response) -> ((Request, Response) -> Response) = { next ->
        { request, response ->
            authorizations.add(request.headers["Authorization"].firstOrNull())
            bodies.add(request.body.asString("text/plain"))
            lines.add("${request.method} ${request.url.path} ${response.statusCode}") // last: tests wait on it
            next(request, response)
        }
    }

    init {
        FuelManager.instance.addResponseInterceptor(recorder)
    }

    fun clear() {
        lines.clear()
        authorizations.clear()
        bodies.clear()
    }

    override fun close() {
        FuelManager.instance.removeResponseInterceptor(recorder)
    }
}
