// Starts the app as a device would, with Robolectric as the host: the activity that the manifest
// marks MAIN/LAUNCHER, then every activity the app itself starts, the main looper in real time,
// and one line each time what the screen shows changes. The stand-in cloud is started on the
// configured ports unless it already runs. Started by the README's start command.
package apprunner

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import cloudstub.CloudStub
import java.net.Socket
import java.net.URL
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AppRunner {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        listOf("vertex.cloud.base", "vertex.cloud.staging").map { URL(System.getProperty(it)).port }.forEach { port ->
            if (runCatching { Socket("127.0.0.1", port).close() }.isFailure) CloudStub.start(port)
        }
        var screen = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val seconds = System.getProperty("run.seconds", "0").toLong()
        val begin = System.currentTimeMillis()
        var last = begin
        var shown = ""
        while (seconds <= 0 || System.currentTimeMillis() < begin + seconds * 1000) {
            Thread.sleep(100)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            val stamp = "[%6.1fs]".format((now - begin) / 1000.0)
            shadowOf(screen.get()).nextStartedActivity?.let { intent ->
                if (intent.component?.packageName != app.packageName) {
                    println("$stamp starts ${intent.action} ${intent.data}")
                } else {
                    if (screen.get().isFinishing) screen.pause().stop().destroy()
                    screen = start(intent)
                }
            }
            val nowShows = describe(screen.get())
            if (nowShows != shown) {
                shown = nowShows
                println("$stamp $shown")
            }
        }
    }

    private fun start(intent: Intent): ActivityController<Activity> {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup()
    }

    private fun describe(activity: Activity): String =
        (listOf(activity.javaClass.simpleName) + visible(activity.window.decorView)).joinToString(" | ")

    /** The visible views that have an id of the app: their text, their progress, or their name. */
    private fun visible(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        if (view is ViewGroup && view !is WebView) return (0 until view.childCount).flatMap { visible(view.getChildAt(it)) }
        val name = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        return when {
            name == null -> emptyList()
            view is ProgressBar -> listOf("$name: ${view.progress}%")
            view is TextView -> listOfNotNull(view.text.takeIf { it.isNotBlank() }?.let { "$name: $it" })
            view is ImageView && view.drawable == null -> emptyList()
            else -> listOf("[$name]")
        }
    }
}
