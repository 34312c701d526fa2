/*
 * Pairs the device with the cloud service and then opens the player. On create it keeps the screen
 * awake and sizes the layout from the display. It then checks a stored token or starts pairing.
 * Network calls run on the single executor thread, and every UI change is posted back through the
 * main-thread handler. Pairing probes all bases for an already activated pairing, otherwise
 * requests a code, shows it and polls until a token is claimed, every code expires, or the
 * activity is destroyed. Most failures retry the bootstrap after 5 seconds.
 */
package com.evvonia.vertex.lite

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class PairingActivity : AppCompatActivity() {

    /**
     * One thread runs every network task in order. The polling loop holds it until it exits, so
     * any task queued meanwhile waits for the loop. Once shut down at destroy, it drops new tasks.
     */
    private val executor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue(), ThreadPoolExecutor.DiscardPolicy())
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var codeView: TextView
    private lateinit var statusView: TextView
    /**
     * Written on the main thread and read by the worker loop; volatile makes a stop from onDestroy
     * or the loop itself visible across threads.
     */
    @Volatile private var polling = false
    private var keepAwake: ScreenKeepAwake? = null
    /**
     * Last code shown, so polling only redraws when the single pending code differs from it.
     */
    private var displayedCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pairing)
        // Held for the activity's whole life and released in onDestroy.
        keepAwake = ScreenKeepAwake(this).also { it.acquire() }
        codeView = findViewById(R.id.pairingCode)
        statusView = findViewById(R.id.pairingStatus)
        applyResponsivePairingLayout()

        // A non-blank stored token skips straight to verification; bootstrapPairing is reached
        // from there only if the token fails.
        if (!CloudClient.loadToken(this).isNullOrBlank()) {
            verifyExistingSession()
            return
        }
        bootstrapPairing()
    }

    private fun applyResponsivePairingLayout() {
        val dm = resources.displayMetrics
        val h = dm.heightPixels
        val shortSide = minOf(dm.widthPixels, h)
        val d = dm.density

        val brand = findViewById<View>(R.id.pairingBrand)
        BrandMarkHelper.apply(brand, dm)
        /* Logo centrada na altura total da tela. */
        BrandMarkHelper.centerWithTopBias(brand, h)

        val content = findViewById<LinearLayout>(R.id.pairingContent)
        // 14% of screen height, clamped to 48–160 dp in pixels; e.g. h=1080, density 2 gives 151
        // px, inside 96–320.
        val contentBottomMargin = (h * 0.14f).toInt()
            .coerceIn((48f * d).toInt(), (160f * d).toInt())
        // The margin is applied only when the parent gives FrameLayout params; otherwise it is
        // skipped.
        val contentLp = content.layoutParams as? FrameLayout.LayoutParams
        if (contentLp != null) {
            contentLp.bottomMargin = contentBottomMargin
            content.layoutParams = contentLp
        }

        val shortSideDp = shortSide / d
        // Sizes are in sp from the short side in dp; e.g. 1080 px at density 2 is 540 dp, 35.1 is
        // clamped to 36.
        codeView.textSize = (shortSideDp * 0.065f).coerceIn(36f, 64f)
        findViewById<TextView>(R.id.pairingHintTop).textSize = (shortSideDp * 0.022f).coerceIn(13f, 18f)
        statusView.textSize = (shortSideDp * 0.018f).coerceIn(12f, 16f)
    }

    override fun onDestroy() {
        // The loop stops at its next check; a probe already running still finishes. Pending retries
        // are dropped and the executor's thread ends.
        polling = false
        handler.removeCallbacksAndMessages(null)
        executor.shutdown()
        keepAwake?.release()
        keepAwake = null
        super.onDestroy()
    }

    private fun verifyExistingSession() {
        statusView.text = "Verificando ativação…"
        executor.execute {
            try {
                CloudClient.ensureApiBaseForToken(this)
                val verify = CloudClient.pairingStatus(this)
                when (verify.status) {
                    "activated" -> {
                        // Credentials that are rejected (401/403) clear the token and restart
                        // pairing. Any other HTTP error still opens the player. A non-HTTP failure
                        // goes to the outer catch.
                        try {
                            CloudClient.fetchConfig(this)
                            handler.post { goToPlayer() }
                        } catch (e: CloudHttpException) {
                            if (e.code == 401 || e.code == 403) {
                                CloudClient.clearToken(this)
                                handler.post { bootstrapPairing() }
                            } else {
                                handler.post { goToPlayer() }
                            }
                        }
                    }
                    "pending" -> {
                        CloudClient.clearToken(this)
                        handler.post { bootstrapPairing() }
                    }
                    "expired", "revoked", "unknown" -> {
                        CloudClient.clearToken(this)
                        handler.post { bootstrapPairing() }
                    }
                    else -> handler.post { bootstrapPairing() }
                }
            } catch (e: Exception) {
                // Network or parse failures restart pairing without clearing the token.
                handler.post { bootstrapPairing() }
            }
        }
    }

    /**
     * Procura um pareamento já ativado em todas as bases antes de pedir um novo código.
     */
    private fun bootstrapPairing() {
        statusView.text = "Conectando…"
        executor.execute {
            try {
                // Runs on the worker thread; each probe pairs a base with its status.
                val probes = CloudClient.pairingStatusAll(this)
                val activated = probes.firstOrNull { it.status.status == "activated" }
                // A failed claim falls through to requesting a code, as if nothing were activated.
                if (activated != null && claimAndContinue(activated.base)) {
                    return@execute
                }
                // One revoked or expired base is enough to clear the token here, while polling
                // needs all of them.
                if (probes.any { it.status.status == "revoked" || it.status.status == "expired" }) {
                    CloudClient.clearToken(this)
                }
                // Called from the worker, so its task is queued behind this one and starts once
                // this one returns.
                requestCode()
            } catch (e: Exception) {
                // The retry is posted on the handler, so onDestroy's removeCallbacksAndMessages
                // cancels it.
                handler.post {
                    statusView.text = "Erro: ${e.message}"
                    handler.postDelayed({ bootstrapPairing() }, 5000)
                }
            }
        }
    }

    private fun showPairingCode(code: String) {
        displayedCode = code
        codeView.text = code
        statusView.text = "Informe o código em cloud.example"
        // A no-op while a loop is already running, so a code refreshed by polling does not start a
        // second loop.
        startPolling()
    }

    private fun goToPlayer() {
        startActivity(Intent(this, PlayerActivity::class.java))
        // Finishing removes pairing from the back stack.
        finish()
    }

    /**
     * Returns true only for a non-blank token. Without a base, the plain claim is used.
     */
    private fun claimAndContinue(preferredBase: String? = null): Boolean {
        // Always called from executor tasks; the claim blocks that thread, and only the navigation
        // is posted to the main thread.
        val token = if (preferredBase != null) {
            CloudClient.claimTokenOn(this, preferredBase)
        } else {
            CloudClient.claimToken(this)
        }
        if (!token.isNullOrBlank()) {
            handler.post { goToPlayer() }
            return true
        }
        return false
    }

    private fun requestCode() {
        handler.post { statusView.text = "Gerando código…" }
        executor.execute {
            try {
                // Takes the first base's code; an empty list throws, and the catch below handles
                // it.
                val code = CloudClient.requestPairingAll(this).first().code
                handler.post { showPairingCode(code) }
            } catch (e: Exception) {
                // An already-activated pairing is detected only from the exception text, then
                // claimed without a base.
                val alreadyActivated = e.message?.contains("409") == true ||
                    e.message?.contains("já ativado") == true
                if (alreadyActivated && claimAndContinue()) {
                    return@execute
                }
                handler.post {
                    statusView.text = "Erro: ${e.message}"
                    handler.postDelayed({ bootstrapPairing() }, 5000)
                }
            }
        }
    }

    private fun startPolling() {
        if (polling) return
        polling = true
        executor.execute {
            // After onDestroy clears the flag, the loop ends within one probe plus at most 3
            // seconds of sleep.
            while (polling) {
                try {
                    val probes = CloudClient.pairingStatusAll(this)
                    val activated = probes.firstOrNull { it.status.status == "activated" }
                    if (activated != null) {
                        if (claimAndContinue(activated.base)) {
                            polling = false
                            return@execute
                        }
                        // The claim failed although a base reports activated, so the loop keeps
                        // polling and retries next round.
                        handler.post { statusView.text = "Ativada — obtendo credenciais…" }
                    }
                    // isNotEmpty matters because all() is true on an empty list; without it, a
                    // round with no probes would discard the code.
                    if (probes.isNotEmpty() && probes.all {
                            it.status.status == "revoked" || it.status.status == "expired"
                        }
                    ) {
                        CloudClient.clearToken(this)
                        polling = false
                        handler.post {
                            statusView.text = "Código expirado. Gerando novo…"
                            // Runs on the main thread, so requestCode's task is queued after this
                            // loop task ends.
                            requestCode()
                        }
                        return@execute
                    }
                    // Pending non-blank codes, uppercased and deduplicated; e.g. "ab12" and "AB12"
                    // from two bases become one "AB12".
                    val codes = probes
                        .filter { it.status.status == "pending" && !it.status.pairingCode.isNullOrBlank() }
                        .map { it.status.pairingCode!!.uppercase() }
                        .distinct()
                    // Two differing codes are ignored; one code that differs from the shown one
                    // replaces it.
                    if (codes.size == 1 && codes.first() != displayedCode) {
                        val next = codes.first()
                        handler.post { showPairingCode(next) }
                    }
                } catch (_: Exception) {
                }
                // The pause also follows a failed round, so errors are retried every 3 seconds.
                Thread.sleep(3000)
            }
        }
    }
}
