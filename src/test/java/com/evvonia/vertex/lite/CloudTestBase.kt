/*
 * Base for Robolectric tests that drive the app against two CloudStub servers, production and
 * staging, on fixed ports. Each test gets fresh servers in startCloud, and stopAll destroys the
 * tracked activities still alive before stopping the servers. dash acts as the dashboard over
 * HTTP, start and launch open activities and track their controllers, and waitFor runs the main
 * looper while the network threads work. pairAndPlay chains these: it activates the shown code,
 * waits for the next activity, destroys pairing and starts the player.
 */
package com.evvonia.vertex.lite

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import cloudstub.CloudStub
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts both environments of the stand-in cloud and drives the app as its host would. */
abstract class CloudTestBase {
    lateinit var prod: CloudStub
    lateinit var staging: CloudStub
    /**
     * Every activity opened through start is tracked so that stopAll can tear it down.
     */
    private val controllers = mutableListOf<ActivityController<*>>()
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startCloud() {
        prod = CloudStub.start(PROD_PORT)
        staging = CloudStub.start(STAGING_PORT)
    }

    @After
    fun stopAll() {
        // Activities that are already destroyed are skipped, since pairAndPlay destroys the
        // pairing activity itself.
        controllers.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        prod.stop()
        staging.stop()
    }

    /** A dashboard call on the production environment. */
    fun dash(path: String, body: String = "", port: Int = PROD_PORT): String {
        val conn = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        // Heartbeat and screenshot paths use GET; every other path is a POST with the body, even
        // when the body is empty.
        conn.requestMethod = if (path.startsWith("/dashboard/heartbeat") || path.startsWith("/dashboard/screenshot")) "GET" else "POST"
        if (conn.requestMethod == "POST") {
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        // Error replies are read from errorStream; a missing stream gives an empty string.
        val stream = (if (conn.responseCode < 300) conn.inputStream else conn.errorStream) ?: return ""
        return stream.use { it.readBytes().decodeToString() }
    }

    /** Starts the activity that the manifest marks MAIN/LAUNCHER. */
    fun launch(): Activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // The controller is registered before setup.
        return Robolectric.buildActivity(cls, intent).also { controllers.add(it) }.setup().get()
    }

    /** Runs the main looper's due work until [probe] gives a value; network threads run meanwhile. */
    fun <T : Any> waitFor(timeoutMs: Long = 15_000, probe: () -> T?): T {
        // idle() runs only work that is already due; it never moves the looper's clock, so delayed
        // posts wait for advance. The 20 ms sleep gives the network threads time to work.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            Thread.sleep(20)
        }
        fail("timed out")
        // fail throws; this throw gives the function a path that returns nothing.
        throw AssertionError()
    }

    fun waitUntil(timeoutMs: Long = 15_000, cond: () -> Boolean) = waitFor(timeoutMs) { cond().takeIf { it } }

    /** Moves the main looper's clock on, running what falls due. */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun Activity.text(id: Int) = findViewById<android.widget.TextView>(id).text.toString()

    /** The pairing code on screen, once one is shown. */
    fun Activity.code() = text(R.id.pairingCode).takeIf { it.matches(Regex("[A-Z0-9]{6}")) }

    fun Activity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Pairs a new screen through the launcher and returns the player it opens. */
    fun pairAndPlay(beforePlayer: (pairing: Activity) -> Unit = {}): Activity {
        val pairing = launch()
        val code = waitFor { pairing.code() }
        dash("/dashboard/activate?code=$code")
        // Waits until pairing, after activation, starts its next activity.
        val next = waitFor { shadowOf(pairing).nextStartedActivity }
        // beforePlayer can still inspect the pairing activity here, before it is destroyed.
        beforePlayer(pairing)
        controllers.first { it.get() === pairing }.pause().stop().destroy()
        return start(next)
    }

    /** The name of the cached file that player_image shows. */
    fun Activity.imageFile(id: Int = R.id.player_image): String? =
        (findViewById<android.widget.ImageView>(id).drawable as? BitmapDrawable)?.bitmap
            ?.let { shadowOf(it).createdFromPath?.substringAfterLast('/') }

    fun cached(folder: String = "edgelite-media"): List<File> = File(app.cacheDir, folder).listFiles().orEmpty().toList()

    companion object {
        // duration_sec defaults to 5; download_url is a relative path under /media/.
        fun media(id: Int, file: String, mime: String, sec: Int = 5) =
            """{"media_id":$id,"item_type":"media","filename":"$file","mime_type":"$mime","download_url":"/media/$file","duration_sec":$sec}"""

        fun playlist(vararg items: String) = """{"id":1,"name":"t","items":[${items.joinToString(",")}]}"""

        // extra goes right after entitlement, so it must begin with a comma, for example
        // ,"message":"x".
        fun content(vararg items: String, extra: String = "") = """{"entitlement":"active"$extra,"playlist":${playlist(*items)}}"""

        const val PROD_PORT = 18080
        const val STAGING_PORT = 18081
    }
}
