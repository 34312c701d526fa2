/*
 * Plays the screen's playlist, either filling the screen or split into two zones, and keeps it in
 * step with the cloud. onCreate binds the views and calls loadConfig, which fetches the config on
 * executor. applyConfig then runs on the main thread: it resets playback, places the views by
 * zone, flattens the playlists and calls sync, which downloads the media and pdf items before
 * playCurrent and playZoneB start. From then on, Runnables posted to the main handler drive
 * playback, the news pages, the footer ticker, polling and heartbeats; the last two hand their
 * network work to netExecutor, and their answers can reload the config or unpair. The destroyed
 * flag is set first in onDestroy, and late callbacks check it before they touch the views.
 */
package com.evvonia.vertex.lite

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject

class PlayerActivity : AppCompatActivity() {

    /** Config loads and media syncs run here, one at a time. */
    private val executor = Executors.newSingleThreadExecutor()
    /** Poll, heartbeat, ticker, pictures and upkeep run here, so a long sync doesn't hold them. */
    private val netExecutor = Executors.newSingleThreadExecutor()
    /**
     * All view work and every timer Runnable go through this main-looper handler, so onDestroy can
     * drop them all with removeCallbacksAndMessages(null).
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Acquired in onCreate, then released and nulled in onDestroy.
     */
    private var keepAwake: ScreenKeepAwake? = null

    private lateinit var playerRoot: FrameLayout
    private lateinit var videoTexture: TextureView
    private lateinit var videoTextureSecondary: TextureView
    private lateinit var imageView: ImageView
    private lateinit var webView: WebView
    private lateinit var statusText: TextView
    private lateinit var idleContainer: View
    private lateinit var syncOverlay: View
    private lateinit var syncStatusLabel: TextView
    private lateinit var syncProgressBar: ProgressBar
    private lateinit var syncProgressPct: TextView
    private lateinit var newsBg: ImageView
    private lateinit var newsTitle: TextView
    private lateinit var newsBody: TextView
    private lateinit var newsSource: TextView
    private lateinit var newsQr: ImageView
    private lateinit var newsSourceLogo: ImageView
    private lateinit var storiesBar: StoriesProgressView
    private lateinit var floatingFooter: View

    /**
     * True from the start of sync until hideSyncOverlay runs, which happens when the first item
     * reaches the screen.
     */
    var syncUiActive = false
    /**
     * Reset to false each time playVideo starts a file.
     */
    var videoEndedHandled = false
    /**
     * True when the layout's second zone has a playlist; together with adsVideoMode it decides
     * whether zone A may play video.
     */
    var adsLayoutActive = false
    /**
     * Reset to DUAL on every applyConfig. enterZoneBVideoPriority switches it to ZONE_B_PRIORITY,
     * after which playVideo skips zone A videos while the ads layout is on.
     */
    var adsVideoMode = AdsVideoMode.DUAL

    /**
     * Zone A items after flatten; index wraps modulo the queue size.
     */
    private var queue: List<PlaylistItem> = emptyList()
    private var index = 0
    /**
     * A concurrent map because sync writes it on executor while the main thread reads it. Items
     * are compared by value, so equal items share one file.
     */
    private val files = ConcurrentHashMap<PlaylistItem, File>()
    /**
     * Holds the message for each item whose download failed; playCurrent skips any item found here
     * and shows that message.
     */
    private val failures = ConcurrentHashMap<PlaylistItem, String>()
    /**
     * Volatile because heartbeatOnce reads it on netExecutor to report the current item.
     */
    @Volatile private var current: PlaylistItem? = null
    private var player: ExoPlayer? = null
    private var playerB: ExoPlayer? = null
    /**
     * Only zone B's video items. indexB grows without bound and is taken modulo the size when
     * used.
     */
    private var queueB: List<PlaylistItem> = emptyList()
    private var indexB = 0
    /**
     * Makes sure the heartbeat and the update check start only on the first applyConfig.
     */
    private var configLoaded = false
    /**
     * Volatile because work on both executors reads it before posting back to the main thread.
     */
    @Volatile private var destroyed = false

    private var articles: List<NewsArticle> = emptyList()
    private var articleIndex = 0
    /**
     * uptimeMillis when the current article appeared; tickNews measures the article's elapsed
     * share from it.
     */
    private var articleStart = 0L
    private var tickerModules: List<TickerModule> = emptyList()
    private var tickerIndex = 0
    /**
     * The default applies until the first ticker payload sets rotateSec * 1000.
     */
    private var tickerRotateMs = 12_000L

    /**
     * Round trip of the last poll in milliseconds, sent along with the next poll and with
     * heartbeats; it is null before the first poll.
     */
    @Volatile private var lastPingMs: Int? = null
    /**
     * Taken from the config on the first load, then from each heartbeat answer.
     */
    @Volatile private var heartbeatSec = 30

    /**
     * These are kept as fields so that removeCallbacks can cancel exactly these posts.
     */
    private val advance = Runnable { advancePlaylistAfterCurrent() }
    private val newsTick = Runnable { tickNews() }
    private val zoneBNext = Runnable { playZoneB() }
    private val tickerRotate = Runnable { showTickerModule(tickerIndex + 1) }
    private val tickerFetch = Runnable { fetchTicker() }
    /**
     * Only hands the work over to netExecutor. pollOnce posts pollTask again when it finishes, so
     * polls don't overlap and each one starts POLL_MS after the previous one ends.
     */
    private val pollTask = Runnable { if (!destroyed) netExecutor.execute { pollOnce() } }
    private val heartbeatTask = Runnable { if (!destroyed) netExecutor.execute { heartbeatOnce() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        keepAwake = ScreenKeepAwake(this).also { it.acquire() }
        playerRoot = findViewById(R.id.playerRoot)
        videoTexture = findViewById(R.id.videoTexture)
        videoTextureSecondary = findViewById(R.id.videoTextureSecondary)
        imageView = findViewById(R.id.player_image)
        webView = findViewById(R.id.player_webview)
        statusText = findViewById(R.id.statusText)
        idleContainer = findViewById(R.id.idleContainer)
        syncOverlay = findViewById(R.id.syncOverlay)
        syncStatusLabel = findViewById(R.id.syncStatusLabel)
        syncProgressBar = findViewById(R.id.syncProgressBar)
        syncProgressPct = findViewById(R.id.syncProgressPct)
        newsBg = findViewById(R.id.newsBg)
        newsTitle = findViewById(R.id.newsTitle)
        newsBody = findViewById(R.id.newsBody)
        newsSource = findViewById(R.id.newsSource)
        newsQr = findViewById(R.id.newsQr)
        newsSourceLogo = findViewById(R.id.newsSourceLogo)
        storiesBar = findViewById(R.id.storiesBar)
        floatingFooter = findViewById(R.id.floatingFooter)
        // Both calls only queue work on the executors; the first poll comes POLL_MS (5 s) later.
        loadConfig()
        fetchTicker()
        handler.postDelayed(pollTask, POLL_MS)
    }

    override fun onDestroy() {
        // Set before anything else so that tasks still running on the executors see it and stop
        // posting to the views.
        destroyed = true
        handler.removeCallbacksAndMessages(null)
        player?.release()
        playerB?.release()
        // shutdownNow interrupts the running task and drops any queued ones.
        executor.shutdownNow()
        netExecutor.shutdownNow()
        keepAwake?.release()
        keepAwake = null
        super.onDestroy()
    }

    private fun loadConfig() {
        if (destroyed) return
        // On success, the sync version and manual override are saved before applyConfig runs, so
        // onSyncVersion won't reload this same version again.
        executor.execute {
            try {
                val config = CloudClient.fetchConfig(this)
                CloudClient.saveLastSyncVersion(this, config.syncVersion)
                CloudClient.saveManualOverride(this, config.manualOverride)
                handler.post { applyConfig(config) }
            } catch (e: CloudHttpException) {
                // A 401 or 403 means the cloud refused this screen's token, so the app goes back
                // to pairing; any other HTTP error is retried.
                if (e.code == 401 || e.code == 403) handler.post { unpair() } else retryLoad(e)
            } catch (e: Exception) {
                retryLoad(e)
            }
        }
    }

    /**
     * Shows the error and tries again after RETRY_MS (10 s), repeating until a load succeeds.
     */
    private fun retryLoad(e: Exception) {
        handler.post {
            statusText.text = "Erro: ${e.message}"
            handler.postDelayed({ loadConfig() }, RETRY_MS)
        }
    }

    /** Back to pairing: the cloud no longer knows this screen. */
    private fun unpair() {
        if (destroyed) return
        // The token and media cache are cleared before PairingActivity starts and this activity
        // finishes.
        CloudClient.clearToken(this)
        CloudClient.purgeMediaCache(this)
        startActivity(Intent(this, PairingActivity::class.java))
        finish()
    }

    private fun applyConfig(config: PlayerConfig) {
        if (destroyed) return
        // Stopping playback first keeps the old players, timers and file map from mixing with the
        // new config.
        stopPlayback()
        if (!configLoaded) {
            configLoaded = true
            // Only the first config sets the heartbeat interval; after that, heartbeat answers set
            // it.
            heartbeatSec = config.heartbeatIntervalSec
            handler.post(heartbeatTask)
            netExecutor.execute { checkUpdate() }
        }
        val zones = config.layout?.zones.orEmpty()
        // Zone B counts only when a second zone exists and has a playlist. For example, zones [a,
        // b with a playlist] turn the ads layout on with zoneA = zones[0]. With one zone, or no
        // playlist on the second, every view fills playerRoot.
        val zoneB = zones.getOrNull(1)?.takeIf { it.playlist != null }
        adsLayoutActive = zoneB != null
        adsVideoMode = AdsVideoMode.DUAL
        val zoneA = if (adsLayoutActive) zones[0] else null
        listOf(videoTexture, imageView, webView, findViewById(R.id.newsOverlay)).forEach { place(it, zoneA) }
        place(videoTextureSecondary, zoneB)
        queue = flatten(config.playlist)
        // Zone B keeps only items whose mime type starts with video/.
        queueB = flatten(zoneB?.playlist).filter { it.mimeType.startsWith("video/") }
        // An empty zone A queue shows the idle screen, even when zone B has videos.
        if (queue.isEmpty()) {
            showIdle(config)
            return
        }
        idleContainer.visibility = View.GONE
        statusText.text = ""
        // The !! holds here because a non-empty queue means config.playlist was not null.
        sync(config.playlist!!.temporary)
    }

    /**
     * An item with slides is replaced by those slides, in order. For example, [x, y(slides s1,
     * s2)] becomes [x, s1, s2].
     */
    private fun flatten(playlist: PlaylistPayload?): List<PlaylistItem> =
        playlist?.items.orEmpty().flatMap { if (it.slides.isNotEmpty()) it.slides else listOf(it) }

    /** Places a view on its zone's rectangle of playerRoot, or over all of it without a zone. */
    private fun place(view: View, zone: LayoutZone?) {
        // Before playerRoot is laid out its size is 0, so the display size is used instead.
        val w = playerRoot.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        val h = playerRoot.height.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels
        view.layoutParams = if (zone == null) {
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        } else {
            // For example, with w = 1920 and a zone of w_pct 30 and x_pct 70, the width is 576 and
            // the left margin is 1344.
            FrameLayout.LayoutParams((w * zone.wPct / 100).toInt(), (h * zone.hPct / 100).toInt(), Gravity.TOP or Gravity.START).apply {
                leftMargin = (w * zone.xPct / 100).toInt()
                topMargin = (h * zone.yPct / 100).toInt()
            }
        }
    }

    private fun showIdle(config: PlayerConfig) {
        idleContainer.visibility = View.VISIBLE
        val brand = findViewById<View>(R.id.idleBrand)
        val dm = resources.displayMetrics
        BrandMarkHelper.apply(brand, dm)
        BrandMarkHelper.centerWithTopBias(brand, dm.heightPixels)
        findViewById<TextView>(R.id.idleVersion).text = BuildConfig.VERSION_NAME
        statusText.text = config.message.orEmpty()
        val idleView = findViewById<ImageView>(R.id.idleView)
        // The idle image stays hidden until it loads. A picture that arrives after playback has
        // hidden the idle screen is dropped.
        idleView.visibility = View.GONE
        val url = config.idleImageUrl ?: return
        loadPicture(url) { bmp ->
            if (bmp != null && idleContainer.visibility == View.VISIBLE) {
                idleView.setImageBitmap(bmp)
                idleView.visibility = View.VISIBLE
            }
        }
    }

    private fun sync(temporary: Boolean) {
        syncUiActive = true
        syncOverlay.visibility = View.VISIBLE
        // downloadToCache gives the reason for a media or pdf item without download_url.
        val toFetch = (queue + queueB).filter { it.itemType == "media" || it.itemType == "pdf" }.distinct()
        executor.execute {
            // Downloads run one after another on executor. A failure is recorded in failures and
            // the loop goes on to the next item.
            toFetch.forEachIndexed { i, item ->
                handler.post { syncStatusLabel.text = "Sincronizando ${i + 1}/${toFetch.size}: ${item.filename}" }
                try {
                    files[item] = CloudClient.downloadToCache(this, item, temporary) { done, total ->
                        val pct = ((i + done.toFloat() / total.coerceAtLeast(1)) * 100 / toFetch.size).toInt()
                        handler.post {
                            syncProgressBar.progress = pct
                            syncProgressPct.text = "$pct%"
                        }
                    }
                } catch (e: Exception) {
                    failures[item] = "Falha ao baixar ${item.filename}: ${e.message}"
                }
            }
            // Once every download has finished, both zones start from the beginning on the main
            // thread; the overlay stays up until the first item shows.
            handler.post {
                if (destroyed) return@post
                index = 0
                playCurrent()
                playZoneB()
            }
        }
    }

    private fun hideSyncOverlay() {
        syncUiActive = false
        syncOverlay.visibility = View.GONE
    }

    fun onPlaybackReady() = hideSyncOverlay()

    private fun stopPlayback() {
        // Only playback timers are cancelled; the ticker, poll and heartbeat keep running across
        // configs.
        handler.removeCallbacks(advance)
        handler.removeCallbacks(newsTick)
        handler.removeCallbacks(zoneBNext)
        player?.release()
        player = null
        playerB?.release()
        playerB = null
        // Clearing the maps lets the next sync record files and failures afresh.
        files.clear()
        failures.clear()
        hideItemViews()
        videoTextureSecondary.visibility = View.GONE
    }

    private fun hideItemViews() {
        listOf(videoTexture, imageView, webView, newsBg, newsTitle, newsBody, newsSource, newsQr, newsSourceLogo, storiesBar)
            .forEach { it.visibility = View.GONE }
    }

    private fun playCurrent() {
        // Cancelling pending timers first keeps a stale advance or news tick from cutting the new
        // item short.
        handler.removeCallbacks(advance)
        handler.removeCallbacks(newsTick)
        val item = queue.getOrNull(index) ?: return
        current = item
        hideItemViews()
        failures[item]?.let { skipToNextItem(it); return }
        val file = files[item]
        when {
            // The !! relies on sync having stored a file for every media or pdf item that is not
            // in failures.
            item.itemType == "media" && item.mimeType.startsWith("video/") -> playVideo(item, file!!)
            item.itemType == "media" && item.mimeType.startsWith("image/") -> showImage(item, BitmapFactory.decodeFile(file!!.path))
            item.itemType == "pdf" -> showImage(item, renderPdf(file!!))
            item.itemType == "html" -> {
                webView.loadDataWithBaseURL(null, item.html, "text/html", "utf-8", null)
                webView.visibility = View.VISIBLE
                shown(item)
            }
            item.itemType == "news" -> showNews(item)
            else -> skipToNextItem("Tipo não suportado: ${item.itemType} ${item.mimeType}")
        }
    }

    /** A non-video item is on screen: the overlay goes and its time starts. */
    private fun shown(item: PlaylistItem) {
        hideSyncOverlay()
        // Schedules the item's own duration in seconds; a duration of 0 advances on the next
        // handler turn.
        handler.postDelayed(advance, item.durationSec * 1000L)
    }

    private fun showImage(item: PlaylistItem, bitmap: Bitmap?) {
        // A file that cannot be decoded is skipped with a message.
        if (bitmap == null) {
            skipToNextItem("Arquivo inválido: ${item.filename}")
            return
        }
        imageView.setImageBitmap(bitmap)
        imageView.visibility = View.VISIBLE
        shown(item)
    }

    /**
     * Renders only the first page, on a white background. Any exception returns null, and
     * showImage then skips the item.
     */
    private fun renderPdf(file: File): Bitmap? = try {
        PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { pdf ->
            pdf.openPage(0).use { page ->
                Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888).also {
                    it.eraseColor(Color.WHITE)
                    page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
            }
        }
    } catch (_: Exception) {
        null
    }

    private fun playVideo(item: PlaylistItem, file: File) {
        // When the ads layout is on in ZONE_B_PRIORITY mode, zone A videos are skipped so that
        // only zone B plays video.
        val zoneBHasVideo = adsLayoutActive && when (adsVideoMode) {
            AdsVideoMode.DUAL -> false
            AdsVideoMode.ZONE_B_PRIORITY -> true
        }
        if (zoneBHasVideo) {
            skipToNextItem("Vídeo na zona B: ${item.filename}")
            return
        }
        videoEndedHandled = false
        // The zone A player is created on the first video and reused until stopPlayback or
        // enterZoneBVideoPriority releases it.
        val p = player ?: newPlayer(videoTexture, PlaybackStateListener(this)).also { player = it }
        videoTexture.visibility = View.VISIBLE
        playFile(p, file)
    }

    fun advancePlaylistAfterCurrent() {
        if (queue.isEmpty()) return
        // Wraps around; for example, index 2 in a queue of 3 becomes 0.
        index = (index + 1) % queue.size
        playCurrent()
    }

    fun skipToNextItem(reason: String) {
        // Replaces any pending advance with one SKIP_MS (1.5 s) later, so the reason stays on
        // screen for that long before the next item.
        statusText.text = reason
        handler.removeCallbacks(advance)
        handler.postDelayed(advance, SKIP_MS)
    }

    fun enterZoneBVideoPriority(reason: String) {
        // Releases zone A's player; the mode lasts until the next applyConfig resets it to DUAL.
        adsVideoMode = AdsVideoMode.ZONE_B_PRIORITY
        player?.release()
        player = null
        skipToNextItem("Zona B assume o vídeo: $reason")
    }

    /** Zone B loops its videos on its own player. */
    private fun playZoneB() {
        // coerceAtLeast(1) avoids dividing by zero when queueB is empty; getOrNull then returns
        // null and zone B stays idle.
        val item = queueB.getOrNull(indexB % queueB.size.coerceAtLeast(1)) ?: return
        val file = files[item]
        // A video whose download failed is passed over after SKIP_MS.
        if (file == null) {
            indexB++
            handler.postDelayed(zoneBNext, SKIP_MS)
            return
        }
        // The zone B player has its own listener: it moves straight to the next video when one
        // ends, and after SKIP_MS when one fails.
        val p = playerB ?: newPlayer(videoTextureSecondary, object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_ENDED) {
                    indexB++
                    playZoneB()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                indexB++
                handler.postDelayed(zoneBNext, SKIP_MS)
            }
        }).also { playerB = it }
        videoTextureSecondary.visibility = View.VISIBLE
        playFile(p, file)
    }

    private fun newPlayer(view: TextureView, listener: Player.Listener) =
        ExoPlayer.Builder(this).build().also {
            it.setVideoTextureView(view)
            it.addListener(listener)
        }

    private fun playFile(p: ExoPlayer, file: File) {
        // setMediaItem replaces the previous item, so one player can play successive files.
        p.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
        p.prepare()
        p.play()
    }

    private fun showNews(item: PlaylistItem) {
        // Uses the full articles when there are any; otherwise the headlines become title-only
        // articles.
        articles = item.articles.ifEmpty { item.headlines.map { NewsArticle(title = it) } }
        if (articles.isEmpty()) {
            skipToNextItem("Notícia sem artigos")
            return
        }
        hideSyncOverlay()
        storiesBar.setup(item.progressSegments)
        showArticle(0)
    }

    private fun showArticle(i: Int) {
        // Each article gets the item's full durationSec; for example, 3 articles of 10 s keep the
        // item on screen for 30 s.
        val article = articles[i]
        articleIndex = i
        articleStart = SystemClock.uptimeMillis()
        newsTitle.text = article.title
        newsBody.text = article.body
        newsSource.text = article.source
        listOf(newsBg, newsTitle, newsBody, newsSource).forEach { it.visibility = View.VISIBLE }
        val qr = QrHelper.encode(article.link)
        newsQr.setImageBitmap(qr)
        newsQr.visibility = if (qr != null) View.VISIBLE else View.GONE
        // Cleared first so the previous article's picture isn't shown while the new one loads.
        newsBg.setImageBitmap(null)
        loadPicture(article.imageUrl) { bmp ->
            if (articles.getOrNull(articleIndex) !== article) return@loadPicture
            newsBg.setImageBitmap(
                bmp ?: NewsThemeFallback.create(
                    playerRoot.width, playerRoot.height,
                    NewsThemeFallback.detect(article.title, article.body, article.source),
                ),
            )
        }
        newsSourceLogo.visibility = View.GONE
        loadPicture(article.sourceLogoUrl) { bmp ->
            if (bmp == null || articles.getOrNull(articleIndex) !== article) return@loadPicture
            newsSourceLogo.setImageBitmap(bmp)
            newsSourceLogo.outlineProvider = LogoOutlineProvider(newsSourceLogo.layoutParams.width)
            newsSourceLogo.clipToOutline = true
            newsSourceLogo.visibility = View.VISIBLE
        }
        // Starts the tick loop for this article.
        handler.post(newsTick)
    }

    private fun tickNews() {
        val item = current ?: return
        // For example, 2,500 ms into a 10 s item gives 0.25. The tick repeats every NEWS_TICK_MS
        // until the fraction reaches 1, then moves to the next article or the next item.
        val fraction = (SystemClock.uptimeMillis() - articleStart) / (item.durationSec * 1000f)
        storiesBar.setActive(articleIndex, fraction)
        when {
            fraction < 1f -> handler.postDelayed(newsTick, NEWS_TICK_MS)
            articleIndex + 1 < articles.size -> showArticle(articleIndex + 1)
            else -> advancePlaylistAfterCurrent()
        }
    }

    /** Fetches a picture off the main thread; [show] gets it, or null without one, on the main thread. */
    private fun loadPicture(url: String, show: (Bitmap?) -> Unit) {
        // With a blank URL, or after destroy, show gets null at once on the calling thread.
        if (url.isBlank() || destroyed) {
            show(null)
            return
        }
        netExecutor.execute {
            val bmp = try {
                // The picture is fetched through the media cache as an item named after the URL's
                // last path segment.
                val item = PlaylistItem(filename = url.substringAfterLast('/'), downloadUrl = url)
                BitmapFactory.decodeFile(CloudClient.downloadToCache(this, item).path)
            } catch (_: Exception) {
                null
            }
            handler.post { if (!destroyed) show(bmp) }
        }
    }

    private fun fetchTicker() {
        if (destroyed) return
        netExecutor.execute {
            val payload = CloudClient.fetchTickerPayload(this)
            handler.post { if (!destroyed) showTicker(payload) }
        }
        // Removing the pending fetch before posting keeps calls from onCreate and from the timer
        // from stacking; the ticker is refetched every 60 s.
        handler.removeCallbacks(tickerFetch)
        handler.postDelayed(tickerFetch, TICKER_FETCH_MS)
    }

    private fun showTicker(payload: TickerPayload) {
        floatingFooter.visibility = if (payload.enabled) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.footerClock).text = payload.clockText
        tickerModules = payload.items
        tickerRotateMs = payload.rotateSec * 1000L
        showTickerModule(0)
    }

    private fun showTickerModule(i: Int) {
        handler.removeCallbacks(tickerRotate)
        // Cancels rotation first, then stops there if there are no modules or the footer is
        // hidden.
        if (tickerModules.isEmpty() || floatingFooter.visibility != View.VISIBLE) return
        // Wraps around; for example, i = 3 with 3 modules shows module 0.
        tickerIndex = i % tickerModules.size
        val module = tickerModules[tickerIndex]
        findViewById<TextView>(R.id.footerModuleLabel).text = module.label
        findViewById<TextView>(R.id.footerModuleValue).text = CloudClient.tickerText(module)
        findViewById<TextView>(R.id.footerModuleSource).text = module.source
        handler.postDelayed(tickerRotate, tickerRotateMs)
    }

    /** Runs on netExecutor. */
    private fun pollOnce() {
        val started = System.nanoTime()
        val result = CloudClient.poll(this, lastPingMs)
        // The elapsed time is converted from nanoseconds to milliseconds and sent with the next
        // poll.
        lastPingMs = ((System.nanoTime() - started) / 1_000_000).toInt()
        // The other steps run only when the answer carries a syncVersion of zero or more.
        if (result.syncVersion >= 0) {
            onSyncVersion(result.syncVersion)
            // A changed manual override is saved and the config reloaded; turning it off also
            // purges the manual cache.
            if (result.manualOverride != CloudClient.isManualOverride(this)) {
                CloudClient.saveManualOverride(this, result.manualOverride)
                if (!result.manualOverride) CloudClient.purgeManualCache(this, 0)
                loadConfig()
            }
            // A screenshot is uploaded on every poll while preview is active.
            if (result.previewActive) uploadScreenshot()
            onCommand(result.command)
        }
        handler.postDelayed(pollTask, POLL_MS)
    }

    /** Runs on netExecutor. */
    private fun heartbeatOnce() {
        try {
            // Telemetry reports the app version and the current item's filename, or an empty
            // string when nothing plays.
            val telemetry = JSONObject()
                .put("app_version", BuildConfig.VERSION_NAME)
                .put("current_item", current?.filename.orEmpty())
            val result = CloudClient.heartbeat(this, telemetry, lastPingMs)
            heartbeatSec = result.heartbeatIntervalSec
            onSyncVersion(result.syncVersion)
            onCommand(result.command)
        } catch (e: CloudHttpException) {
            // A 401 or 403 unpairs and returns before the next heartbeat is scheduled. Other
            // errors are ignored, and heartbeats carry on.
            if (e.code == 401 || e.code == 403) {
                handler.post { unpair() }
                return
            }
        } catch (_: Exception) {
        }
        // The delay uses the interval from the latest successful answer.
        handler.postDelayed(heartbeatTask, heartbeatSec * 1000L)
    }

    private fun onSyncVersion(version: Int) {
        // The new version is saved before loadConfig, so a later answer carrying the same version
        // doesn't reload again.
        if (version >= 0 && version != CloudClient.getLastSyncVersion(this)) {
            CloudClient.saveLastSyncVersion(this, version)
            loadConfig()
        }
    }

    private fun onCommand(command: String?) {
        // A null or unknown command does nothing.
        when (command) {
            "screenshot" -> {
                // captureJpeg hands back the capture before it, so the one started now goes up a poll later.
                ScreenshotHelper.captureJpeg(this, lightOnly = true)
                // After POLL_MS the upload takes a fresh capture, which hands back the one started
                // here.
                handler.postDelayed({ if (!destroyed) netExecutor.execute { uploadScreenshot() } }, POLL_MS)
            }
            "clear_cache" -> {
                // Purges the cached media, then reloads the config so it is downloaded again.
                CloudClient.purgeMediaCache(this)
                loadConfig()
            }
            "update_app" -> checkUpdate()
        }
    }

    private fun uploadScreenshot() {
        // Nothing is uploaded when there is no capture.
        ScreenshotHelper.captureJpeg(this, lightOnly = true)?.let { CloudClient.uploadScreenshot(this, it) }
    }

    private fun checkUpdate() {
        // Runs on netExecutor. The update installs only when the answer has a download URL, marks
        // an update available and has a higher version code than this build.
        val update = CloudClient.checkAppUpdate(this)
        val url = update.downloadUrl ?: return
        if (update.updateAvailable && update.latestVersionCode > BuildConfig.VERSION_CODE) {
            try {
                CloudClient.downloadAndInstallUpdate(this, CloudClient.resolveAbsoluteUrl(this, url))
            } catch (e: Exception) {
                handler.post { statusText.text = "Erro na atualização: ${e.message}" }
            }
        }
    }

    /**
     * All delays are in milliseconds.
     */
    private companion object {
        const val POLL_MS = 5_000L
        const val RETRY_MS = 10_000L
        const val SKIP_MS = 1_500L
        const val NEWS_TICK_MS = 250L
        const val TICKER_FETCH_MS = 60_000L
    }
}
