/*
 * Shows a full-screen landscape list of basketball matches with their odds, and marks whether each
 * home and away odd rose or fell since the previous fetch. On create it checks the local license,
 * builds the views, starts a one-second clock tick and loads the matches. The first successful
 * load starts a coroutine that reloads every five minutes. Each load flattens the grouped
 * response, compares it with lastMatches to build per-pool change markers, and submits the result
 * to the adapter. onDestroy stops both the clock and the polling.
 */
package com.example.zoushitu.activity

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.BasketballAdapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.BasketballMatch
import com.example.zoushitu.data.BasketballOdds
import com.example.zoushitu.data.BasketballOddsChange
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class BasketballActivity : BaseLotteryActivity() {

    override val lotteryKey = "basketball"


    private lateinit var tvDate: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: BasketballAdapter

    /**
     * Holds the raw list from the last successful load, not the copies with change maps. It starts
     * empty, so on the first load every marker is 0.
     */
    private var lastMatches: List<BasketballMatch> = emptyList()

    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null while the polling loop runs; startOddsPolling checks it so that only one loop is
     * ever launched.
     */
    private var oddsRefreshJob: Job? = null   // ⭐ 每5分钟刷新赔率

    companion object {
        private const val TAG = "Basketball"
        /**
         * 5 × 60 × 1000 = 300000 ms.
         */
        private const val REFRESH_INTERVAL = 5 * 60 * 1000L
    }

    /**
     * Reposts itself every 1000 ms on the main looper until onDestroy removes it.
     */
    private val timeRunnable = object : Runnable {
        override fun run() {
            updateDateTime()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On failure it returns before setContentView, so no view is looked up or touched.
        if (!checkAuth()) { finish(); return }

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )

        setContentView(R.layout.activity_basketball)

        setupQrOverlay()
        initViews()
        loadData()

        handler.post(timeRunnable)
    }

    private fun initViews() {
        tvDate = findViewById(R.id.tvDate)
        recyclerView = findViewById(R.id.recyclerView)

        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = BasketballAdapter()
        recyclerView.adapter = adapter

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")
    }

    /* ================= 赔率自动刷新 ================= */

    private fun startOddsPolling() {
        // Every successful load calls this, including loads made by the loop itself, so this guard
        // keeps them from stacking loops.
        if (oddsRefreshJob != null) return

        oddsRefreshJob = lifecycleScope.launch {
            while (isActive) {
                // The wait comes before the load because onCreate has already made the first one.
                delay(REFRESH_INTERVAL)
                Log.d(TAG, "每5分钟刷新篮球赔率")
                // loadData launches its own coroutine and returns at once, so the loop does not
                // wait for the fetch to finish.
                loadData()
            }
        }
    }

    /* ================= 数据加载 ================= */

    private fun loadData() {
        showLoading("数据刷新中…")

        lifecycleScope.launch {
            // There are at most 3 attempts. A non-success HTTP status retries at once, a timeout
            // waits 2000 ms before retrying, and any other exception stops immediately. For
            // example, three timeouts in a row give waits after attempts 1 and 2, then the timeout
            // toast.
            var attempt = 0
            val maxAttempts = 3

            while (attempt < maxAttempts) {
                try {
                    val response = LotteryApi.getBasketballMatchesCompat()
                    if (response.isSuccessful) {
                        val body = response.body()
                        val value = body?.value
                        // A valid HTTP response with success false or a null value is not retried;
                        // its error message is shown instead.
                        if (body != null && body.success && value != null) {

                            // Each match group holds sub-matches, and these are merged into one
                            // flat list.
                            val list = value.matchInfoList
                                .flatMap { it.subMatchList }

                            updateMatchesWithOddsTrend(list)

                            hideLoading()

                            // 🔥 第一次拿到数据后启动自动刷新
                            startOddsPolling()

                            return@launch
                        }
                        showToast("加载失败: ${body?.errorMessage}")
                        hideLoading()
                        return@launch
                    }
                    // Unsuccessful HTTP response: retry immediately
                    attempt++
                } catch (e: SocketTimeoutException) {
                    attempt++
                    if (attempt >= maxAttempts) {
                        showToast("网络超时，请检查网络连接")
                        hideLoading()
                    } else {
                        delay(2000)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    showToast("网络错误: ${e.message}")
                    hideLoading()
                    return@launch
                }
            }

            // Reached once the attempts run out without success, so the overlay is never left
            // showing.
            hideLoading()
        }
    }

    private fun updateMatchesWithOddsTrend(newMatches: List<BasketballMatch>) {
        // associateBy keeps the last match for a repeated matchNumStr.
        val lastMap = lastMatches.associateBy { it.matchNumStr }

        val updated = newMatches.map { match ->
            val lastOddsMap =
                lastMap[match.matchNumStr]?.oddsList
                    ?.associateBy { it.poolCode }
                    .orEmpty()

            // One marker per pool code. For example, an old h of "1.85" and a new h of "1.90" give
            // h = 1.
            val changes = match.oddsList.associate { odds ->
                val old = lastOddsMap[odds.poolCode]

                odds.poolCode to BasketballOddsChange(
                    h = compareOdds(old?.h, odds.h),
                    a = compareOdds(old?.a, odds.a)
                )
            }

            // The copy keeps every other field and sets only oddsChangeMap.
            match.copy(oddsChangeMap = changes)
        }

        lastMatches = newMatches
        adapter.submitList(updated)
    }

    private fun compareOdds(oldValue: String?, newValue: String?): Int {
        // Values that are missing or not numeric give 0, the same result as unchanged odds.
        val old = oldValue?.trim()?.toDoubleOrNull()
        val now = newValue?.trim()?.toDoubleOrNull()

        if (old == null || now == null) return 0

        return when {
            now > old -> 1
            now < old -> -1
            else -> 0
        }
    }

    private fun updateDateTime() {
        // Locale.CHINA gives Chinese weekday names for E. The formatter is rebuilt on each tick.
        val sdf = SimpleDateFormat("M月d日 E HH:mm:ss", Locale.CHINA)
        tvDate.text = sdf.format(Date())
    }

    private fun showToast(msg: String) {
        // Posting to the UI thread lets this be called from any thread.
        runOnUiThread {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        AutoRefreshHelper.cancel()

        handler.removeCallbacks(timeRunnable)

        oddsRefreshJob?.cancel()
        oddsRefreshJob = null
    }

    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Fades the overlay out over 300 ms, then sets it to GONE and resets alpha to 1. showLoading
     * only sets it VISIBLE, so without the reset it would come back transparent.
     */
    private fun hideLoading() {
        val v = loadingOverlay ?: return
        v.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                v.visibility = View.GONE
                v.alpha = 1f
            }.start()
    }

    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // Only a license whose status is exactly "active" passes.
        return if (license != null && license.status == "active") {
            true
        } else {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            false
        }
    }
}
