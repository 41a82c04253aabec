/*
 * Shows a landscape, full-screen list of football matches whose odds are marked as rising, falling
 * or unchanged against the previous load. onCreate checks the local license, then builds the
 * views, starts a clock that ticks each second and calls loadData. A successful load flattens the
 * match groups, compares them with lastMatches, passes the result to FootballAdapter, schedules
 * refreshes around match start times and starts a five-minute polling loop, and both of these call
 * loadData again. onDestroy stops the clock, the scheduled refreshes and the polling job.
 */
package com.example.zoushitu.activity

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
import com.example.zoushitu.adapter.FootballAdapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.FootballMatch
import com.example.zoushitu.data.OddsChange
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import java.net.SocketTimeoutException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class FootballActivity : BaseLotteryActivity() {

    override val lotteryKey: String = "football"

    private lateinit var tvDate: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: FootballAdapter
    /**
     * Nullable and used only through safe calls, so showLoading and hideLoading do nothing if the
     * layout lacks these views.
     */
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Raw matches from the last successful load. It starts empty, so on the first load every odds
     * trend is 0.
     */
    private var lastMatches: List<FootballMatch> = emptyList()
    /**
     * Non-null while the polling loop exists. startOddsPolling checks it to avoid a second loop,
     * and onDestroy clears it.
     */
    private var oddsRefreshJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        // The check runs before setContentView, so a rejected license finishes the activity before
        // any view is inflated or any refresh starts.
        if (!checkAuth()) {
            finish()
            return
        }

        setContentView(R.layout.activity_football)
        setupQrOverlay()
        initViews()
        loadData()
        // Started after initViews because updateDateTime writes to the lateinit tvDate.
        handler.post(timeRunnable)
    }

    private fun initViews() {
        tvDate = findViewById(R.id.tvDate)
        recyclerView = findViewById(R.id.recyclerView)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = FootballAdapter()
        recyclerView.adapter = adapter
        showLoading("数据加载中…")
    }

    private val timeRunnable = object : Runnable {
        override fun run() {
            updateDateTime()
            // Reposts itself every second until onDestroy removes all callbacks from handler.
            handler.postDelayed(this, 1000)
        }
    }

    private fun updateDateTime() {
        tvDate.text = java.text.SimpleDateFormat("M月d日 E HH:mm:ss", java.util.Locale.CHINA).format(java.util.Date())
    }

    private fun loadData() {
        showLoading("数据刷新中…")
        lifecycleScope.launch {
            val MAX_RETRIES = 3
            // Up to three attempts. Only HTTP errors and timeouts lead to another attempt, and
            // only a timeout waits 2 seconds first. A body with success not true, or any other
            // exception, ends the load at once.
            repeat(MAX_RETRIES) { attempt ->
                try {
                    val response = LotteryApi.getFootballMatchesCompat()
                    if (response.isSuccessful && response.body()?.success == true) {
                        // Each matchInfoList entry carries its own subMatchList. For example,
                        // groups of 3 and 4 matches give one list of 7.
                        val allMatches = response.body()!!.value.matchInfoList.flatMap { it.subMatchList }
                        updateMatchesWithOddsTrend(allMatches)
                        scheduleAutoRefresh(allMatches)
                        hideLoading()
                        // Later successful loads reach this call too, but startOddsPolling returns
                        // early once a job exists.
                        startOddsPolling()
                        return@launch
                    } else if (response.isSuccessful) {
                        runOnUiThread { Toast.makeText(this@FootballActivity, "加载失败: ${response.body()?.errorMessage}", Toast.LENGTH_SHORT).show() }
                        hideLoading(); return@launch
                    } else Log.w(TAG, "HTTP ${response.code()}，第${attempt + 1}次重试")
                } catch (e: SocketTimeoutException) { Log.w(TAG, "网络超时，第${attempt + 1}次重试")
                    // attempt runs 0 to 2, so this branch fires only on the third timeout.
                    if (attempt == MAX_RETRIES - 1) { runOnUiThread { Toast.makeText(this@FootballActivity, "网络超时，请检查网络连接", Toast.LENGTH_LONG).show() }; hideLoading(); return@launch }
                    delay(2000)
                } catch (e: CancellationException) {
                    // Rethrown so that lifecycleScope cancellation on destroy is not caught below
                    // and reported as a network error.
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "网络异常", e)
                    runOnUiThread { Toast.makeText(this@FootballActivity, "网络错误: ${e.message}", Toast.LENGTH_SHORT).show() }
                    hideLoading(); return@launch
                }
            }
            // Reached only when the last attempt ended with an HTTP error, because every other
            // path returns earlier.
            hideLoading()
        }
    }

    private fun updateMatchesWithOddsTrend(newMatches: List<FootballMatch>) {
        // Matches are paired by matchNumStr and odds by poolCode. A match or pool with no earlier
        // counterpart gets 0 for every trend.
        val oldMap = lastMatches.associateBy { it.matchNumStr }
        val withTrend = newMatches.map { newMatch ->
            val oldMatch = oldMap[newMatch.matchNumStr]
            val oldOddsMap = oldMatch?.oddsList?.associateBy { it.poolCode } ?: emptyMap()
            val changes = newMatch.oddsList.associate { odds ->
                val oldOdds = oldOddsMap[odds.poolCode]
                odds.poolCode to OddsChange(
                    compareOdds(oldOdds?.h, odds.h),
                    compareOdds(oldOdds?.d, odds.d),
                    compareOdds(oldOdds?.a, odds.a)
                )
            }
            newMatch.copy(oddsChangeMap = changes)
        }
        // Stores the raw list, not withTrend, so the next load compares plain odds values.
        lastMatches = newMatches
        adapter.submitList(withTrend)
    }

    private fun compareOdds(oldVal: String?, newVal: String?): Int {
        // Example: "1.85" to "2.10" gives 1, and "2.10" to "1.85" gives -1. A null or non-numeric
        // value on either side gives 0.
        val o = oldVal?.trim()?.toDoubleOrNull() ?: return 0
        val n = newVal?.trim()?.toDoubleOrNull() ?: return 0
        return when { n > o -> 1; n < o -> -1; else -> 0 }
    }

    /** 每5分钟刷新赔率 */
    private fun startOddsPolling() {
        if (oddsRefreshJob != null) return
        oddsRefreshJob = lifecycleScope.launch {
            while (isActive) {
                // 300,000 ms. loadData launches its own coroutine, so the loop does not wait for
                // the load to finish.
                kotlinx.coroutines.delay(5 * 60 * 1000L)
                Log.d(TAG, "每5分钟刷新足球赔率")
                loadData()
            }
        }
    }

    private fun scheduleAutoRefresh(matches: List<FootballMatch>) {
        val pairs = matches.map { Pair(it.matchDate, it.matchTime) }
        val startTimes = AutoRefreshHelper.parseMatchStartMillis(pairs)
        Log.d(TAG, "共 ${startTimes.size} 个不同开赛时间点，安排自动刷新")
        AutoRefreshHelper.scheduleByMatchTimes(this, startTimes, 30_000L) {
            Log.d(TAG, "★ 开赛时间到，自动刷新足球赔率数据")
            loadData()
        }
    }

    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // A missing license, or any status other than "active", is rejected.
        if (license == null || license.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    private fun showLoading(hint: String = "数据加载中…") { loadingOverlay?.visibility = View.VISIBLE; tvLoadingHint?.text = hint }
    /**
     * Fades out over 300 ms, then sets the view to GONE and restores alpha to 1, so the next
     * showLoading shows it fully opaque.
     */
    private fun hideLoading() { loadingOverlay?.apply { animate().alpha(0f).setDuration(300).withEndAction { visibility = View.GONE; alpha = 1f }.start() } }

    override fun onDestroy() {
        super.onDestroy()
        // The null token removes timeRunnable together with anything else posted on handler.
        handler.removeCallbacksAndMessages(null)
        // Stops the start-time refreshes set up in scheduleAutoRefresh.
        AutoRefreshHelper.cancel()
        oddsRefreshJob?.cancel()
        oddsRefreshJob = null
    }

    companion object {
        private const val TAG = "FootballActivity"
    }
}
