package jp.co.calsazo.gamecom

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/**
 * The app's start (bash run.sh start), not a test: it plays Android's part. It launches the app from
 * the manifest's MAIN/LAUNCHER intent, starts each activity that the app asks Android to start, and
 * saves a PNG of each screen under target/screens. The app's data stays in target/device between starts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    private val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
    private var count = 0

    private fun save(name: String, view: View) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(screens, "${++count}-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen $count: $name -> $file")
    }

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val device = File("target/device/shared_prefs")
        val prefs = File(app.dataDir, "shared_prefs")
        if (device.exists()) device.copyRecursively(prefs, overwrite = true)

        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            save(type.simpleName, activity.window.decorView)
            // Answers from the API server arrive on the main looper.
            val deadline = System.currentTimeMillis() + 5000
            while (!activity.isFinishing && ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            ShadowDialog.getLatestDialog()?.let { save("${type.simpleName}-dialog", it.window!!.decorView) }
            intent = shadowOf(activity).nextStartedActivity
        }
        ReflectionHelpers.callStaticMethod<Unit>(Class.forName("android.app.QueuedWork"), "waitToFinish")
        prefs.copyRecursively(device, overwrite = true)
    }
}
