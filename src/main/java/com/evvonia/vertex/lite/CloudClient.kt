/*
 * Acts as the player's client to its cloud backend. It keeps device identity, the access token,
 * the chosen API base, the last sync version and a manual-override flag in one private
 * SharedPreferences file, and wraps the HTTP calls over HttpURLConnection. Pairing runs from
 * requestPairingAll (register a locally made code on every candidate base), through pairingStatus
 * polling, to claimToken, which saves the token and the base that issued it. After that,
 * ensureApiBaseForToken pins later calls to that base, and config, ticker, poll, heartbeat,
 * screenshot and update calls all resolve their base the same way. Media and update packages are
 * downloaded into cache subdirectories, and helpers purge those directories.
 */
package com.evvonia.vertex.lite

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no persisted state in memory. Everything that must survive a restart goes through the
 * PREFS SharedPreferences file, which is why nearly every method takes a Context.
 */
object CloudClient {
    /**
     * Shared by every persistence method here. clearToken removes only the token and the locked
     * base, so the device UID, the sync version and the manual-override flag survive it.
     */
    private const val PREFS = "vertex_edgelite"
    private const val KEY_API_BASE = "api_base"
    private const val KEY_TOKEN = "device_token"
    private const val KEY_UID = "device_uid"
    private const val KEY_SYNC_VERSION = "sync_version"
    private const val KEY_MANUAL = "manual_override"
    /**
     * Used only to draw pairing-code characters.
     */
    private val secureRandom = SecureRandom()

    /**
     * Staging comes first, then the main base. Values are trimmed, blanks are dropped and
     * duplicates collapse, so two identical URLs that differ only in surrounding spaces are probed
     * once. The order decides which offer requestPairing returns and the order in which claimToken
     * and ensureApiBaseForToken try bases.
     */
    private fun candidateBases(): List<String> {
        val urls = listOf(
            BuildConfig.CLOUD_API_STAGING,
            BuildConfig.CLOUD_API_BASE,
        )
        return urls.map { it.trim() }.filter { it.isNotBlank() }.distinct()
    }

    /**
     * A base whose text contains "staging" in any letter case gets the label "Staging"; every
     * other base gets an empty label.
     */
    fun labelForBase(base: String): String = when {
        base.contains("staging", ignoreCase = true) -> "Staging"
        else -> ""
    }

    /**
     * A saved but blank value counts as unlocked. A null result makes callers probe all candidate
     * bases instead of one.
     */
    fun lockedApiBase(context: Context): String? {
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_API_BASE, null)
        return saved?.takeIf { it.isNotBlank() }
    }

    /**
     * Called by claimTokenOn and ensureApiBaseForToken. Once this runs, lockedApiBase returns the
     * saved base and every later call uses only that base.
     */
    fun saveApiBase(context: Context, base: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_API_BASE, base).apply()
    }

    /**
     * Last-resort base when nothing is locked and no candidate accepted the token. It falls back
     * to the main base, never to staging.
     */
    fun resolveApiBase(context: Context): String {
        return lockedApiBase(context)
            ?: BuildConfig.CLOUD_API_BASE
    }

    /**
     * Gives a per-install identity sent with every pairing request. It is computed once and cached
     * in prefs, so later calls return the same value even if ANDROID_ID changes.
     */
    fun deviceUid(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Returns the cached UID early; a blank cached value is ignored and regenerated.
        prefs.getString(KEY_UID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        // When ANDROID_ID is unavailable, a random UUID is used. It is persisted below, so it
        // stays stable until the prefs are cleared.
        val raw = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: UUID.randomUUID().toString()
        // For example, an ANDROID_ID of abc123 becomes "edgelite-abc123".
        val uid = "edgelite-$raw"
        prefs.edit().putString(KEY_UID, uid).apply()
        return uid
    }

    fun saveToken(context: Context, token: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply()
    }

    fun loadToken(context: Context): String? {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null)
    }

    /**
     * Also drops the locked base, so the next pairing or token check probes every candidate again.
     * The UID is kept, so the server still sees the same device.
     */
    fun clearToken(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_TOKEN)
            .remove(KEY_API_BASE)
            .apply()
    }

    /** Código de pareamento local com 6 caracteres. */
    fun generateLocalPairingCode(): String {
        // The 32-character alphabet leaves out I, O, 0 and 1. Each of the 6 positions is drawn
        // uniformly, giving 32^6 = 1,073,741,824 possible codes.
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..6).map { chars[secureRandom.nextInt(chars.length)] }.joinToString("")
    }

    /**
     * One base that accepted the code. The label comes from labelForBase and the expiry text is
     * passed through from the server unparsed.
     */
    data class PairingOffer(
        val base: String,
        val label: String,
        val code: String,
        val expiresAt: String = "",
    )

    /** Registra no BFF de todos os ambientes com o mesmo device_uid + código local. */
    fun requestPairingAll(context: Context, name: String = "Tela"): List<PairingOffer> {
        /**
         * The same UID and the same code go to every base within one round.
         */
        val uid = deviceUid(context)
        var lastError: Exception? = null
        /**
         * Up to 8 rounds, each with a fresh code. A round is retried on a code conflict, and also
         * when every base failed without a conflict. The first round in which at least one base
         * accepted the code returns.
         */
        for (attempt in 0 until 8) {
            val code = generateLocalPairingCode()
            val body = JSONObject()
                .put("device_uid", uid)
                .put("name", name)
                .put("pairing_code", code)
            // Reset each round so that offers for an abandoned code never mix with offers for the
            // new one.
            val offers = mutableListOf<PairingOffer>()
            var codeConflict = false
            for (base in candidateBases()) {
                try {
                    val json = postJson(base, "/api/cloud/devices/pairing/request", body, null)
                    // The server's code is uppercased before comparing; generated codes are
                    // already uppercase, so an echo differing only in letter case still matches.
                    val serverCode = json.optString("pairing_code", "").uppercase()
                    if (serverCode == code) {
                        offers.add(
                            PairingOffer(
                                base = base,
                                label = labelForBase(base),
                                code = code,
                                expiresAt = json.optString("expires_at", ""),
                            ),
                        )
                    } else {
                        // BFF devolveu outro código: tentar um código novo.
                        codeConflict = true
                        // Leaves the base loop. Offers already collected from earlier bases in
                        // this round are discarded by the continue below.
                        break
                    }
                } catch (e: CloudHttpException) {
                    lastError = e
                    // postJson puts the response body into the CloudHttpException text, which is
                    // what this searches. A 409 mentioning "já ativado" ends all rounds
                    // immediately with a fixed message instead of retrying.
                    if (e.code == 409 && (e.message ?: "").contains("já ativado", ignoreCase = true)) {
                        throw CloudHttpException(409, "Dispositivo já ativado.")
                    }
                    // Any other 409 or 400 is treated as a clash over the code, and the round
                    // restarts with a new one.
                    if (e.code == 409 || e.code == 400) {
                        codeConflict = true
                        break
                    }
                } catch (e: Exception) {
                    // Network, parse and other errors are recorded, and the next base in this
                    // round is still tried.
                    lastError = e
                }
            }
            if (codeConflict) {
                continue
            }
            // A partial success is enough. For example, if staging times out but the main base
            // accepts, one offer for the main base is returned.
            if (offers.isNotEmpty()) {
                return offers
            }
        }
        /**
         * lastError stays null when no exception was ever caught, for instance when there are no
         * candidate bases or every round ended on a mismatched server code. That case yields the
         * generic error.
         */
        throw lastError ?: IllegalStateException("Sem conexão com a Cloud. Tente novamente.")
    }

    /** Código e expiração da primeira oferta de [requestPairingAll]. */
    fun requestPairing(context: Context, name: String = "Tela"): Pair<String, String> {
        // first() cannot fail on an empty list, because requestPairingAll only returns a non-empty
        // list and otherwise throws.
        val offer = requestPairingAll(context, name).first()
        return offer.code to offer.expiresAt
    }

    /**
     * pairingCode is null when the server sends it blank or leaves it out.
     */
    data class PairingStatus(val status: String, val pairingCode: String? = null)

    /**
     * An unauthenticated POST carrying only the UID. HTTP failures surface as CloudHttpException,
     * and a response without "status" throws from getString.
     */
    fun pairingStatusOn(context: Context, base: String): PairingStatus {
        val uid = deviceUid(context)
        val body = JSONObject().put("device_uid", uid)
        val json = postJson(base, "/api/cloud/devices/pairing/status", body, null)
        return PairingStatus(
            status = json.getString("status"),
            pairingCode = json.optString("pairing_code", "").takeIf { it.isNotBlank() },
        )
    }

    /** Status na base travada ou, sem ela, o melhor resultado entre as bases candidatas. */
    fun pairingStatus(context: Context): PairingStatus {
        // With a locked base, errors from that base propagate to the caller instead of being
        // swallowed as in pairingStatusAll.
        lockedApiBase(context)?.let { locked ->
            return pairingStatusOn(context, locked)
        }
        val probes = pairingStatusAll(context)
        // Priority is activated, then pending, then the first base that answered (in candidate
        // order), then "unknown" when no base answered.
        probes.firstOrNull { it.status.status == "activated" }?.let { return it.status }
        probes.firstOrNull { it.status.status == "pending" }?.let { return it.status }
        return probes.firstOrNull()?.status ?: PairingStatus("unknown")
    }

    /**
     * One base's answer, kept with the base so claimToken can claim from exactly the base that
     * reports activation.
     */
    data class PairingProbe(val base: String, val label: String, val status: PairingStatus)

    /**
     * Never throws. Bases that fail are left out, so the list may be empty, and a locked base
     * yields at most one probe.
     */
    fun pairingStatusAll(context: Context): List<PairingProbe> {
        lockedApiBase(context)?.let { locked ->
            return try {
                listOf(PairingProbe(locked, labelForBase(locked), pairingStatusOn(context, locked)))
            } catch (_: Exception) {
                emptyList()
            }
        }
        return candidateBases().mapNotNull { base ->
            try {
                PairingProbe(base, labelForBase(base), pairingStatusOn(context, base))
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * On success it persists the base and then the token, which also locks all later calls to this
     * base. Any failure, including a missing device_token, returns null and saves nothing.
     */
    fun claimTokenOn(context: Context, base: String): String? {
        val uid = deviceUid(context)
        val body = JSONObject().put("device_uid", uid)
        return try {
            val json = postJson(base, "/api/cloud/devices/pairing/claim", body, null)
            val token = json.getString("device_token")
            saveApiBase(context, base)
            saveToken(context, token)
            token
        } catch (_: Exception) {
            null
        }
    }

    /**
     * When locked, only that base is tried and its result is returned as is. Otherwise, bases
     * reporting "activated" are tried first, and blank tokens are skipped.
     */
    fun claimToken(context: Context): String? {
        lockedApiBase(context)?.let { locked ->
            return claimTokenOn(context, locked)
        }
        for (probe in pairingStatusAll(context)) {
            if (probe.status.status == "activated") {
                claimTokenOn(context, probe.base)?.takeIf { it.isNotBlank() }?.let { return it }
            }
        }
        // The fallback covers bases whose status probe failed or was not yet activated, and it may
        // retry bases already tried above. Null means no base issued a token.
        for (base in candidateBases()) {
            claimTokenOn(context, base)?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return null
    }

    /**
     * A locked base wins. Without a token there is nothing to test, so the result is null.
     * Otherwise, the first candidate that answers the config endpoint with a 2xx for this token is
     * saved, which locks it.
     */
    fun ensureApiBaseForToken(context: Context): String? {
        lockedApiBase(context)?.let { return it }
        val token = loadToken(context) ?: return null
        for (base in candidateBases()) {
            try {
                val conn = open(base, "/api/cloud/player/config", token)
                // Only the status code is needed. The connection is closed in finally even when
                // reading the code throws, and that exception is swallowed below so the next base
                // is tried.
                val code = try { conn.responseCode } finally { conn.disconnect() }
                if (code in 200..299) {
                    saveApiBase(context, base)
                    return base
                }
            } catch (_: Exception) {
            }
        }
        return null
    }

    /**
     * Recursive: each entry of "slides" is parsed with the same rules, so a carousel's slides are
     * themselves PlaylistItems. A missing or blank item_type becomes "media".
     */
    private fun parsePlaylistItem(it: JSONObject): PlaylistItem {
        val type = it.optString("item_type", "media").ifBlank { "media" }
        val slidesArr = it.optJSONArray("slides")
        val slides = if (slidesArr != null) {
            List(slidesArr.length()) { i -> parsePlaylistItem(slidesArr.getJSONObject(i)) }
        } else emptyList()
        // Accepts either objects with a title or plain strings. Blank entries and other types are
        // dropped; for example, ["A", {"title":""}, 5] gives ["A"].
        val headlines = run {
            val arr = it.optJSONArray("headlines")
            if (arr == null) emptyList()
            else List(arr.length()) { i ->
                val raw = arr.opt(i)
                when (raw) {
                    is JSONObject -> raw.optString("title", "").takeIf { t -> t.isNotBlank() }
                    is String -> raw.takeIf { t -> t.isNotBlank() }
                    else -> null
                }
            }.filterNotNull()
        }
        val articles = run {
            val arr = it.optJSONArray("articles")
            if (arr == null) emptyList()
            else List(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                NewsArticle(
                    title = o.optString("title", ""),
                    body = o.optString("body", ""),
                    link = o.optString("link", ""),
                    imageUrl = o.optString("image_url", ""),
                    source = o.optString("source", ""),
                    sourceLogoUrl = o.optString("source_logo_url", ""),
                    publishedAt = o.optString("published_at", ""),
                )
            }
        }
        // filename falls back to title and title falls back to filename. durationSec defaults to
        // 10 and progressSegments to the article count. The nullable ids are null when the key is
        // missing or JSON null, whereas optInt alone would have given 0.
        return PlaylistItem(
            mediaId = it.optInt("media_id", 0),
            filename = it.optString("filename", it.optString("title", "")),
            mimeType = it.optString("mime_type", ""),
            sha256 = it.optString("sha256", ""),
            durationSec = it.optInt("duration_sec", 10),
            downloadUrl = it.optString("download_url", ""),
            itemType = type,
            carouselId = if (it.has("carousel_id") && !it.isNull("carousel_id")) it.optInt("carousel_id") else null,
            newsWidgetId = if (it.has("news_widget_id") && !it.isNull("news_widget_id")) it.optInt("news_widget_id") else null,
            zoneWidgetId = if (it.has("zone_widget_id") && !it.isNull("zone_widget_id")) it.optInt("zone_widget_id") else null,
            title = it.optString("title", it.optString("filename", "")),
            slides = slides,
            headlines = headlines,
            articles = articles,
            templateId = it.optString("template_id", ""),
            displayMode = it.optString("display_mode", "single"),
            progressSegments = it.optInt("progress_segments", articles.size),
            html = it.optString("html", ""),
        )
    }

    private fun parsePlaylistPayload(pl: JSONObject): PlaylistPayload {
        // A missing "items" array gives an empty playlist rather than an error.
        val items = pl.optJSONArray("items") ?: JSONArray()
        val media = List(items.length()) { parsePlaylistItem(items.getJSONObject(it)) }
        return PlaylistPayload(
            id = pl.optInt("id", 0),
            name = pl.optString("name", ""),
            items = media,
            temporary = pl.optBoolean("temporary", false),
        )
    }

    /**
     * Unlike the ticker and poll calls, failures propagate. There is no token check fallback
     * (error throws IllegalStateException), a non-2xx status throws CloudHttpException, and a
     * missing "entitlement" throws from getString.
     */
    fun fetchConfig(context: Context): PlayerConfig {
        val token = loadToken(context) ?: error("Sem device token")
        // The same base choice used by every authenticated call: the locked base, or the first
        // candidate accepting the token, or the main base.
        val base = ensureApiBaseForToken(context) ?: resolveApiBase(context)
        val conn = open(base, "/api/cloud/player/config", token)
        if (conn.responseCode !in 200..299) throw CloudHttpException(conn.responseCode, "HTTP ${conn.responseCode}")
        val text = InputStreamReader(conn.inputStream, Charsets.UTF_8).buffered().use { it.readText() }
        val json = JSONObject(text)
        val pl = json.optJSONObject("playlist")
        val playlist = pl?.let { parsePlaylistPayload(it) }
        val layoutJson = json.optJSONObject("layout")
        // The layout is optional. A zone missing its geometry defaults to full screen, x and y at
        // 0 and width and height at 100 percent.
        val layout = layoutJson?.let { lj ->
            val zonesArr = lj.optJSONArray("zones") ?: JSONArray()
            val zones = List(zonesArr.length()) { zi ->
                val zj = zonesArr.getJSONObject(zi)
                val zonePl = zj.optJSONObject("playlist")?.let { parsePlaylistPayload(it) }
                LayoutZone(
                    id = zj.optString("id", "main"),
                    role = zj.optString("role", "primary"),
                    xPct = zj.optDouble("x_pct", 0.0),
                    yPct = zj.optDouble("y_pct", 0.0),
                    wPct = zj.optDouble("w_pct", 100.0),
                    hPct = zj.optDouble("h_pct", 100.0),
                    widget = zj.optString("widget", "playlist"),
                    playlist = zonePl,
                )
            }
            ScreenLayout(
                id = lj.optString("id", "fullscreen_v1"),
                orientation = lj.optString("orientation", "landscape").ifBlank { "landscape" },
                zones = zones,
            )
        }
        // Blank idle and brand logo URLs become null. The heartbeat interval defaults to 30
        // seconds and the publication status to "active".
        return PlayerConfig(
            entitlement = json.getString("entitlement"),
            syncVersion = json.optInt("sync_version", 0),
            playlist = playlist,
            message = json.optString("message", null),
            idleImageUrl = json.optString("idle_image_url", null)?.takeIf { it.isNotBlank() },
            brandLogoUrl = json.optString("brand_logo_url", null)?.takeIf { it.isNotBlank() },
            manualOverride = json.optBoolean("manual_override", false),
            layout = layout,
            heartbeatIntervalSec = json.optInt("heartbeat_interval_sec", 30),
            publicationStatus = json.optString("publication_status", "active"),
            scheduleInvalidated = json.optBoolean("schedule_invalidated", false),
        )
    }

    /**
     * Joins each module's ticker text with " • ". A disabled or failed payload has no items, so
     * the result is "".
     */
    fun fetchTicker(context: Context): String =
        fetchTickerPayload(context).items.joinToString(" • ") { tickerText(it) }.trim()

    /** One module's value as the ticker words it. */
    fun tickerText(m: TickerModule): String =
        when (m.type) {
            "traffic" -> m.items.firstOrNull() ?: m.rows.joinToString(" · ") { "${it.name} ${it.value}" }
            "headlines" -> m.items.firstOrNull() ?: ""
            "clock" -> m.text
            "text" -> m.text
            "weather" -> listOfNotNull(m.city, m.tempC?.toString()).joinToString(" ")
            "cambio", "fx", "indices" -> m.rows.joinToString(" ") { "${it.name} ${it.value}" }
            else -> m.label
        }

    /**
     * Never throws. No token, any error, or a non-2xx status (getInputStream throws for those) all
     * give a default TickerPayload.
     */
    fun fetchTickerPayload(context: Context): TickerPayload {
        val token = loadToken(context) ?: return TickerPayload()
        val base = ensureApiBaseForToken(context) ?: resolveApiBase(context)
        return try {
            val conn = open(base, "/api/cloud/player/ticker", token)
            val text = InputStreamReader(conn.inputStream, Charsets.UTF_8).buffered().use { it.readText() }
            val json = JSONObject(text)
            val arr = json.optJSONArray("items") ?: JSONArray()
            val enabled = json.optBoolean("enabled", false)
            // A disabled ticker returns before any module is parsed, with every other field left
            // at its default.
            if (!enabled) return TickerPayload(enabled = false)

            val parsedItems = List(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                val rowsArr = o.optJSONArray("rows")
                val rows = if (rowsArr != null) List(rowsArr.length()) { r ->
                    val ro = rowsArr.getJSONObject(r)
                    TickerRow(
                        name = ro.optString("name", ""),
                        value = ro.optString("value", ""),
                        delta = ro.optString("delta", "").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) },
                        deltaDir = ro.optString("delta_dir", "flat"),
                        severity = ro.optString("severity", ""),
                        km = ro.optInt("km").takeIf { ro.has("km") && !ro.isNull("km") },
                        text = ro.optString("text", ""),
                        summary = ro.optBoolean("summary", false) || ro.optString("name", "").equals("TOTAL", true),
                    )
                } else emptyList()
                val itemsArr = o.optJSONArray("items")
                // Blank strings are filtered out, so the "traffic" and "headlines" branches of
                // tickerText see only real text.
                val strItems = if (itemsArr != null) List(itemsArr.length()) { j ->
                    itemsArr.optString(j, "")
                }.filter { it.isNotBlank() } else emptyList()
                val cities = run {
                    val arr2 = o.optJSONArray("cities")
                    if (arr2 != null) List(arr2.length()) { ci ->
                        val co = arr2.getJSONObject(ci)
                        WeatherCity(
                            city = co.optString("city", ""),
                            tempC = if (co.has("temp_c") && !co.isNull("temp_c")) co.optInt("temp_c") else null,
                            high = if (co.has("high") && !co.isNull("high")) co.optInt("high") else null,
                            low = if (co.has("low") && !co.isNull("low")) co.optInt("low") else null,
                            iconKey = co.optString("icon_key", "cloud"),
                            ok = co.optBoolean("ok", true),
                        )
                    } else emptyList()
                }
                // The label defaults to the uppercased type, for example "weather" becomes
                // "WEATHER". A blank display falls back to "marquee".
                TickerModule(
                    type = o.optString("type", ""),
                    label = o.optString("label", o.optString("type", "").uppercase()),
                    icon = o.optString("icon", ""),
                    text = o.optString("text", ""),
                    city = o.optString("city", ""),
                    tempC = if (o.has("temp_c") && !o.isNull("temp_c")) o.optInt("temp_c") else null,
                    high = if (o.has("high") && !o.isNull("high")) o.optInt("high") else null,
                    low = if (o.has("low") && !o.isNull("low")) o.optInt("low") else null,
                    iconKey = o.optString("icon_key", "cloud"),
                    source = o.optString("source", ""),
                    display = o.optString("display", "marquee").ifBlank { "marquee" },
                    rows = rows,
                    items = strItems,
                    cities = cities,
                    summary = o.optString("summary", ""),
                    totalKm = if (o.has("total_km") && !o.isNull("total_km")) o.optInt("total_km") else null,
                    lightKm = if (o.has("light_km") && !o.isNull("light_km")) o.optInt("light_km") else null,
                    moderateKm = if (o.has("moderate_km") && !o.isNull("moderate_km")) o.optInt("moderate_km") else null,
                    heavyKm = if (o.has("heavy_km") && !o.isNull("heavy_km")) o.optInt("heavy_km") else null,
                    ok = o.optBoolean("ok", true),
                )
            }

            // O relógio pode vir como item do array: sai da lista de módulos
            // (salvo se for o único) e serve de texto do relógio.
            val clockObj = json.optJSONObject("clock")
            val brandingObj = json.optJSONObject("branding")
            // For example, [clock, weather] becomes [weather], but [clock] alone stays [clock].
            val items = parsedItems.filter { it.type != "clock" }.ifEmpty { parsedItems }
            // A top-level clock object wins even if its text is empty. Only when that object is
            // absent is the first clock module's text used, and "" is the last resort.
            val clockText = clockObj?.optString("text", "")
                ?: parsedItems.firstOrNull { it.type == "clock" }?.text
                ?: ""

            // rotateSec defaults to 12 and is clamped to 5..60, so 2 becomes 5 and 90 becomes 60.
            // logoMode defaults to "vertex".
            TickerPayload(
                items = items,
                clockText = clockText,
                logoMode = brandingObj?.optString("logo_mode", "vertex") ?: "vertex",
                logoUrl = brandingObj?.optString("logo_url", "")?.takeIf { it.isNotBlank() },
                rotateSec = json.optInt("rotate_sec", 12).coerceIn(5, 60),
                enabled = true,
            )
        } catch (_: Exception) {
            TickerPayload()
        }
    }

    /**
     * A syncVersion of -1 means no token or a failed poll, while a server reply missing the field
     * gives 0. Callers can therefore tell "no answer" apart from "version 0".
     */
    data class PollResult(
        val syncVersion: Int,
        val command: String? = null,
        val commandData: JSONObject = JSONObject(),
        val previewActive: Boolean = false,
        val manualOverride: Boolean = false,
    )

    fun poll(context: Context, pingMs: Int? = null): PollResult {
        val token = loadToken(context) ?: return PollResult(-1)
        val base = ensureApiBaseForToken(context) ?: resolveApiBase(context)
        return try {
            // ping_ms is sent only for non-negative values; null or negative values send no query
            // string.
            val qp = if (pingMs != null && pingMs >= 0) "?ping_ms=$pingMs" else ""
            val conn = open(base, "/api/cloud/player/poll$qp", token)
            val text = InputStreamReader(conn.inputStream, Charsets.UTF_8).buffered().use { it.readText() }
            val j = JSONObject(text)
            PollResult(
                syncVersion = j.optInt("sync_version", 0),
                command = j.optString("command", "").takeIf { it.isNotBlank() },
                commandData = j.optJSONObject("command_data") ?: JSONObject(),
                previewActive = j.optBoolean("preview_active", false),
                manualOverride = j.optBoolean("manual_override", false),
            )
        } catch (_: Exception) {
            // Every failure, including non-2xx statuses and unparsable bodies, collapses to -1
            // with no command.
            PollResult(-1)
        }
    }

    /**
     * Sends the raw JPEG bytes as the request body with the bearer token and 8-second timeouts. It
     * returns false when there is no token, when an exception occurs, or when the status is not
     * 2xx.
     */
    fun uploadScreenshot(context: Context, jpeg: ByteArray): Boolean {
        val token = loadToken(context) ?: return false
        val base = ensureApiBaseForToken(context) ?: resolveApiBase(context)
        return try {
            val conn = (URL("$base/api/cloud/devices/screenshot").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "image/jpeg")
                doOutput = true
                connectTimeout = 8000
                readTimeout = 8000
            }
            conn.outputStream.use { it.write(jpeg) }
            conn.responseCode in 200..299
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The heartbeat interval defaults to 30 seconds when the server omits it.
     */
    data class HeartbeatResult(
        val syncVersion: Int,
        val command: String? = null,
        val heartbeatIntervalSec: Int = 30,
    )

    /**
     * Only a missing token returns -1. Network and HTTP errors from postJson propagate, unlike
     * poll.
     */
    fun heartbeat(context: Context, telemetry: JSONObject = JSONObject(), pingMs: Int? = null): HeartbeatResult {
        val token = loadToken(context) ?: return HeartbeatResult(-1)
        val base = ensureApiBaseForToken(context) ?: resolveApiBase(context)
        /**
         * Copies telemetry through a string round trip, so adding ping_ms never changes the
         * caller's object.
         */
        val body = JSONObject(telemetry.toString())
        if (pingMs != null) body.put("ping_ms", pingMs)
        val json = postJson(base, "/api/cloud/devices/heartbeat", body, token)
        return HeartbeatResult(
            syncVersion = json.optInt("sync_version", 0),
            command = json.optString("command", "").takeIf { it.isNotBlank() },
            heartbeatIntervalSec = json.optInt("heartbeat_interval_sec", 30),
        )
    }

    /**
     * Returns -1 until a version has been saved, which differs from any value a server reply
     * defaults to.
     */
    fun getLastSyncVersion(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_SYNC_VERSION, -1)

    fun saveLastSyncVersion(context: Context, version: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_SYNC_VERSION, version).apply()
    }

    /**
     * Only root-relative paths get the base prepended; for example, "/media/7" becomes base +
     * "/media/7". Absolute http(s) URLs and anything else come back trimmed but otherwise
     * unchanged, and blank input gives "".
     */
    fun resolveAbsoluteUrl(context: Context, raw: String): String {
        val u = raw.trim()
        if (u.isBlank()) return ""
        if (!u.startsWith("http://", ignoreCase = true) && !u.startsWith("https://", ignoreCase = true) && u.startsWith("/")) {
            val base = ensureApiBaseForToken(context) ?: resolveApiBase(context)
            return "$base$u"
        }
        return u
    }

    fun downloadToCache(
        context: Context,
        item: PlaylistItem,
        temporary: Boolean = false,
        onProgress: ((downloadedBytes: Long, totalBytes: Long) -> Unit)? = null,
    ): File {
        // Items without a URL, such as widget types, are rejected before any network or file work.
        if (item.downloadUrl.isBlank()) throw IllegalArgumentException("Item sem download_url (${item.itemType})")
        val resolved = resolveAbsoluteUrl(context, item.downloadUrl)
        // After resolution the URL must carry an http or https scheme. A relative path without a
        // leading slash therefore fails here.
        if (resolved.isBlank() || (!resolved.startsWith("http://", true) && !resolved.startsWith("https://", true))) {
            throw IllegalArgumentException("URL inválida (sem protocolo): ${item.downloadUrl.take(80)}")
        }
        // Temporary items go to a separate directory so purgeManualCache can age them out without
        // touching regular media.
        val subdir = if (temporary) "edgelite-manual" else "edgelite-media"
        val dir = File(context.cacheDir, subdir).apply { mkdirs() }
        // Nome inclui o sha (ou um hash da URL inteira) para distinguir versões do mesmo media_id
        val shaTag = item.sha256.take(16).ifBlank { "%08x".format(resolved.hashCode()) }.replace(Regex("[^A-Za-z0-9._-]"), "_")
        // The extension comes from the filename's last dot, so "clip.mp4" gives mp4, and "clip" or
        // "clip." gives bin.
        val ext = item.filename.substringAfterLast('.', "bin").ifBlank { "bin" }
        // Names take the form mediaId_shaTag.ext, so a changed sha256 for the same media_id gets a
        // new file instead of reusing the old one.
        val out = File(dir, "${item.mediaId}_$shaTag.$ext")
        // A non-empty existing file counts as a cache hit. Progress is reported once as complete
        // and no request is made.
        if (out.exists() && out.length() > 0) {
            // Refreshing the modification time makes purgeManualCache count age from the last use,
            // not from the download.
            out.setLastModified(System.currentTimeMillis())
            onProgress?.invoke(out.length(), out.length())
            return out
        }
        val url = URL(resolved)
        // No bearer header is sent, so the download URL itself must grant access. Redirects are
        // followed and the read timeout is long to suit large media.
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 30_000
            readTimeout = 120_000
            instanceFollowRedirects = true
        }
        val code = conn.responseCode
        if (code !in 200..299) {
            // O corpo do erro é lido e descartado; a mensagem usa só o código HTTP.
            try {
                val es = conn.errorStream ?: conn.inputStream
                InputStreamReader(es, Charsets.UTF_8).buffered().use { it.readText() }
            } catch (_: Exception) {
            }
            // Clears any old file under the target name so a failed refresh leaves no stale copy
            // to be reused.
            out.delete()
            val hint = when (code) {
                403 -> "URL expirada ou inválida"
                404 -> "Arquivo não encontrado na cloud"
                else -> "HTTP $code"
            }
            throw IOException(hint)
        }
        // The length is -1 when the server does not send it. Progress then reports the bytes done
        // as the total too.
        val total = conn.contentLengthLong
        // Grava num .part e só o renomeia quando termina, para um download cortado não ficar no cache.
        val part = File(dir, "${out.name}.part")
        conn.inputStream.use { input ->
            part.outputStream().use { output ->
                val buf = ByteArray(8192)
                var done = 0L
                var read: Int
                while (input.read(buf).also { read = it } != -1) {
                    output.write(buf, 0, read)
                    done += read
                    onProgress?.invoke(done, if (total > 0) total else done)
                }
            }
        }
        // The rename happens only after both streams are closed, so the final name appears only
        // for a fully written file.
        part.renameTo(out)
        // An empty body must not become a cache hit on the next call, so it is deleted and the
        // call fails.
        if (out.length() <= 0) {
            out.delete()
            throw IOException("Download vazio")
        }
        onProgress?.invoke(out.length(), out.length())
        return out
    }

    /** Remove ficheiros manuais mais antigos que [maxAgeMs]. */
    fun purgeManualCache(context: Context, maxAgeMs: Long = 10 * 60_000) {
        val dir = File(context.cacheDir, "edgelite-manual")
        if (!dir.exists()) return
        // With the default of 10 minutes (600,000 ms), a file last touched 11 minutes ago is
        // deleted.
        val cutoff = System.currentTimeMillis() - maxAgeMs
        dir.listFiles()?.forEach { f ->
            if (f.isFile && f.lastModified() < cutoff) f.delete()
        }
    }

    /**
     * Empties both media directories but keeps the directories themselves; a failure on one entry
     * does not stop the rest. The edgelite-ota directory is left alone.
     */
    fun purgeMediaCache(context: Context) {
        listOf("edgelite-media", "edgelite-manual").forEach { sub ->
            val dir = File(context.cacheDir, sub)
            if (!dir.exists()) return@forEach
            dir.listFiles()?.forEach { f ->
                try {
                    if (f.isFile) f.delete() else if (f.isDirectory) f.deleteRecursively()
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Persists the flag for isManualOverride, which reads false until it is first saved.
     */
    fun saveManualOverride(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_MANUAL, on).apply()
    }

    fun isManualOverride(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_MANUAL, false)

    data class AppUpdateInfo(
        val updateAvailable: Boolean,
        val latestVersionName: String?,
        val latestVersionCode: Int,
        val downloadUrl: String?,
    )

    /**
     * Never throws. A missing token or any failure reports no update, with version code 0.
     */
    fun checkAppUpdate(context: Context): AppUpdateInfo {
        val token = loadToken(context) ?: return AppUpdateInfo(false, null, 0, null)
        val base = ensureApiBaseForToken(context) ?: resolveApiBase(context)
        return try {
            val conn = open(base, "/api/cloud/player/app-update", token)
            val text = InputStreamReader(conn.inputStream, Charsets.UTF_8).buffered().use { it.readText() }
            val j = JSONObject(text)
            AppUpdateInfo(
                updateAvailable = j.optBoolean("update_available", false),
                latestVersionName = j.optString("latest_version_name", null),
                latestVersionCode = j.optInt("latest_version_code", 0),
                downloadUrl = j.optString("download_url", null)?.takeIf { it.isNotBlank() },
            )
        } catch (_: Exception) {
            AppUpdateInfo(false, null, 0, null)
        }
    }

    /**
     * Each call overwrites the single update.apk. Network errors propagate, a file under 1024
     * bytes is rejected, and the FileProvider authority must match one declared for this app's
     * package.
     */
    fun downloadAndInstallUpdate(context: Context, downloadUrl: String) {
        val dir = File(context.cacheDir, "edgelite-ota").apply { mkdirs() }
        val apk = File(dir, "update.apk")
        val conn = (URL(downloadUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 120_000
            instanceFollowRedirects = true
        }
        conn.inputStream.use { input ->
            apk.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                var read: Int
                while (input.read(buf).also { read = it } >= 0) {
                    out.write(buf, 0, read)
                }
            }
        }
        if (apk.length() < 1024) error("APK OTA inválido")
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apk,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // A new task is needed because the given Context may not be an Activity. The URI read
            // grant lets the installer open the cached file.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }

    /**
     * For non-2xx statuses it reads the error stream, so the exception text has the form "HTTP
     * 409: <body>". requestPairingAll inspects that text, and a missing error stream gives an
     * empty body.
     */
    private fun postJson(base: String, path: String, body: JSONObject, bearer: String? = null): JSONObject {
        val conn = open(base, path, bearer, method = "POST")
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.let { InputStreamReader(it, Charsets.UTF_8).buffered().use { r -> r.readText() } } ?: ""
        if (code !in 200..299) throw CloudHttpException(code, "HTTP $code: $text")
        return JSONObject(text)
    }

    /**
     * Only configures the connection; the request is sent on the first access to the output
     * stream, response code or input stream. Content-Type is JSON even for GETs, and the
     * Authorization header is added only for a non-blank token.
     */
    private fun open(
        base: String,
        path: String,
        bearer: String?,
        method: String = "GET",
    ): HttpURLConnection {
        val url = URL("$base$path")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Content-Type", "application/json")
            connectTimeout = 12_000
            readTimeout = 60_000
            if (!bearer.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $bearer")
            // doOutput must be set before a POST body can be written through outputStream in
            // postJson.
            if (method == "POST") doOutput = true
        }
        return conn
    }
}
