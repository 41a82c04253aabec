/*
 * Renders each tournament item as a dark striped row showing a number, home and optional away team
 * names with logos, odds and an on-sale or stopped status, and diffs list updates by number plus
 * both team ids. Logo URLs are normalized into a request holding an https primary URL, an http
 * fallback and a scheme-free cache key. Binding first checks a shared in-memory LRU cache. On a
 * miss, a three-thread pool downloads the logo and posts the result back to the main thread. Each
 * ImageView's tag holds the key it last asked for, so a recycled view ignores replies meant for an
 * earlier row.
 */
package com.example.zoushitu.adapter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.data.WorldCupTournamentItem
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * When showAwayTeam is false, the away group is hidden on every row and the number column is
 * widened.
 */
class WorldCupTournamentAdapter(
    private val showAwayTeam: Boolean
) : ListAdapter<WorldCupTournamentItem, WorldCupTournamentAdapter.ViewHolder>(DiffCallback()) {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rowRoot: View = view.findViewById(R.id.rowRoot)
        val tvNumber: TextView = view.findViewById(R.id.tvNumber)
        val ivHomeLogo: ImageView = view.findViewById(R.id.ivHomeLogo)
        val tvHomeTeam: TextView = view.findViewById(R.id.tvHomeTeam)
        val awayGroup: View = view.findViewById(R.id.awayGroup)
        val ivAwayLogo: ImageView = view.findViewById(R.id.ivAwayLogo)
        val tvAwayTeam: TextView = view.findViewById(R.id.tvAwayTeam)
        val tvStatus: TextView = view.findViewById(R.id.tvStatus)
        val tvOdds: TextView = view.findViewById(R.id.tvOdds)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_worldcup_tournament, parent, false)
        return ViewHolder(view)
    }

    /**
     * Even positions get the darker stripe, so position 0 is #0F1D32 and position 1 is #162844.
     * Names fall back from Chinese to English when the Chinese name is blank, and odds fall back
     * to "--".
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)

        // 深色斑马纹
        holder.rowRoot.setBackgroundColor(
            if (position % 2 == 0) Color.parseColor("#0F1D32") else Color.parseColor("#162844")
        )
        applyNumberColumnWidth(holder)

        // 场次编号
        holder.tvNumber.text = (item.selectionNum ?: 0).toString()

        // 主队
        holder.tvHomeTeam.text = item.homeTeamCnName.orEmpty().ifBlank { item.homeTeamEnName.orEmpty() }

        // 客队
        holder.tvAwayTeam.text = item.awayTeamCnName.orEmpty().ifBlank { item.awayTeamEnName.orEmpty() }

        // 赔率
        holder.tvOdds.text = item.odds.orEmpty().ifBlank { "--" }

        // 销售状态
        val isOnSale = item.saleStatus == 1
        holder.tvStatus.text = if (isOnSale) "在售" else "停售"
        holder.tvStatus.setTextColor(
            Color.parseColor(if (isOnSale) "#66BB6A" else "#90A4AE")
        )

        // Needs the showAwayTeam flag plus at least one non-blank away name or logo URL; an item
        // with only a logo URL still shows the group.
        val hasAwayTeam = showAwayTeam && (item.awayTeamCnName.isNullOrBlank().not() || item.awayTeamEnName.isNullOrBlank().not() || item.awayTeamPic.isNullOrBlank().not())

        // 客队显示控制
        holder.awayGroup.visibility = if (hasAwayTeam) View.VISIBLE else View.GONE

        // Logo
        loadLogo(holder.ivHomeLogo, item.homeTeamPic)
        // Clearing the logo when the away group is hidden also drops its tag, so a download still
        // pending from the view's previous row cannot land in it.
        if (hasAwayTeam) {
            loadLogo(holder.ivAwayLogo, item.awayTeamPic)
        } else {
            clearLogo(holder.ivAwayLogo)
        }
    }

    /**
     * Uses weight 0.42 with an away column and 0.50 without. Reassigning layoutParams asks for a
     * new layout, so it is skipped when the weight already matches. Views not inside a
     * LinearLayout are left as they are.
     */
    private fun applyNumberColumnWidth(holder: ViewHolder) {
        val params = holder.tvNumber.layoutParams as? LinearLayout.LayoutParams ?: return
        val targetWeight = if (showAwayTeam) 0.42f else 0.50f
        if (params.weight == targetWeight) return
        params.weight = targetWeight
        holder.tvNumber.layoutParams = params
    }

    private fun loadLogo(imageView: ImageView, rawUrl: String?) {
        val request = buildLogoRequest(rawUrl)
        if (request == null) {
            clearLogo(imageView)
            return
        }

        // The tag is set before any cache check or download; the loader compares against it when
        // its reply arrives.
        imageView.tag = request.cacheKey
        LogoLoader.getCached(request.cacheKey)?.let { bitmap ->
            imageView.setImageBitmap(bitmap)
            return
        }

        // Shows the empty slot while the download runs, so a recycled view never keeps the
        // previous row's logo.
        imageView.setImageResource(R.drawable.bg_worldcup_logo_slot)
        LogoLoader.load(imageView, request)
    }

    /**
     * Nulling the tag makes any pending reply for this view fail the tag check in LogoLoader.load.
     */
    private fun clearLogo(imageView: ImageView) {
        imageView.tag = null
        imageView.setImageResource(R.drawable.bg_worldcup_logo_slot)
    }

    private fun buildLogoRequest(rawUrl: String?): LogoRequest? {
        val normalizedUrl = normalizeLogoUrl(rawUrl) ?: return null
        val httpsVariant = normalizedUrl.takeIf { it.startsWith("https://") }
        val httpVariant = httpsVariant?.replaceFirst("https://", "http://")
        val noSchemeKey = normalizedUrl.removePrefix("https://").removePrefix("http://")
        return LogoRequest(
            primaryUrl = normalizedUrl,
            fallbackUrl = httpVariant,
            cacheKey = noSchemeKey
        )
    }

    private fun normalizeLogoUrl(rawUrl: String?): String? {
        val trimmed = rawUrl?.trim().orEmpty()
        if (trimmed.isBlank()) return null
        return when {
            trimmed.startsWith("//") -> "https:$trimmed"
            trimmed.startsWith("http://") || trimmed.startsWith("https://") -> trimmed
            else -> "https://$trimmed"
        }
    }

    private data class LogoRequest(
        val primaryUrl: String,
        val fallbackUrl: String?,
        val cacheKey: String
    )

    /**
     * A single object, so its cache, pool and handler are shared by every adapter instance.
     */
    private object LogoLoader {
        private val mainHandler = Handler(Looper.getMainLooper())
        private val executor = Executors.newFixedThreadPool(3)
        /**
         * The capacity 4096 is counted in kilobytes because sizeOf returns byteCount / 1024. For
         * example, a 100×100 ARGB_8888 bitmap is 40000 bytes and counts as 39.
         */
        private val bitmapCache = object : LruCache<String, Bitmap>(4096) {
            override fun sizeOf(key: String, value: Bitmap): Int {
                return value.byteCount / 1024
            }
        }

        fun getCached(cacheKey: String): Bitmap? = bitmapCache.get(cacheKey)

        /**
         * Runs off the main thread. The http fallback is tried only when the primary fetch returns
         * null. Failures are not cached, so a later bind retries the download.
         */
        fun load(imageView: ImageView, request: LogoRequest) {
            executor.execute {
                val bitmap = fetchBitmap(request.primaryUrl)
                    ?: request.fallbackUrl?.let(::fetchBitmap)
                if (bitmap != null) {
                    bitmapCache.put(request.cacheKey, bitmap)
                }
                mainHandler.post {
                    // Drops the result if the view has since been rebound to another key or
                    // cleared. The bitmap is still cached for the next bind.
                    if (imageView.tag != request.cacheKey) return@post
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap)
                    } else {
                        imageView.setImageResource(R.drawable.bg_worldcup_logo_slot)
                    }
                }
            }
        }

        /**
         * Any exception, such as a timeout or a malformed URL, becomes null through runCatching.
         * Because runCatching is inline, a non-2xx status returns null from fetchBitmap directly,
         * and the finally block still disconnects. decodeStream yields null for undecodable data.
         */
        private fun fetchBitmap(url: String): Bitmap? {
            return runCatching {
                val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 15000
                    readTimeout = 20000
                    useCaches = true
                    doInput = true
                    instanceFollowRedirects = true
                    attachSportLogoHeaders(this)
                }
                try {
                    if (connection.responseCode !in 200..299) {
                        return null
                    }
                    connection.inputStream.use { stream ->
                        BitmapFactory.decodeStream(stream)
                    }
                } finally {
                    connection.disconnect()
                }
            }.getOrNull()
        }

        /**
         * Sends browser-style Accept, language, cache, fetch-metadata and user-agent headers, plus
         * a fixed Origin and Referer, on every logo request.
         */
        private fun attachSportLogoHeaders(connection: HttpURLConnection) {
            connection.setRequestProperty(
                "Accept",
                "image/avif,image/webp,image/apng,image/svg+xml,image/*,*/*;q=0.8"
            )
            connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9")
            connection.setRequestProperty("Cache-Control", "no-cache")
            connection.setRequestProperty("Pragma", "no-cache")
            connection.setRequestProperty("Connection", "keep-alive")
            connection.setRequestProperty("Origin", "https://www.sporttery.cn")
            connection.setRequestProperty("Referer", "https://www.sporttery.cn/")
            connection.setRequestProperty("Sec-Fetch-Dest", "image")
            connection.setRequestProperty("Sec-Fetch-Mode", "no-cors")
            connection.setRequestProperty("Sec-Fetch-Site", "cross-site")
            connection.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) " +
                    "Chrome/137.0.0.0 Safari/537.36"
            )
        }
    }

    /**
     * An item keeps its identity while its number and both team ids stay equal. Any other field
     * change, such as odds or sale status, counts as a content change and rebinds the row.
     */
    class DiffCallback : DiffUtil.ItemCallback<WorldCupTournamentItem>() {
        override fun areItemsTheSame(
            oldItem: WorldCupTournamentItem,
            newItem: WorldCupTournamentItem
        ): Boolean {
            return oldItem.selectionNum == newItem.selectionNum &&
                oldItem.homeTeamId == newItem.homeTeamId &&
                oldItem.awayTeamId == newItem.awayTeamId
        }

        override fun areContentsTheSame(
            oldItem: WorldCupTournamentItem,
            newItem: WorldCupTournamentItem
        ): Boolean {
            // Relies on the item's equals, so all compared fields come from that class's
            // definition.
            return oldItem == newItem
        }
    }
}
