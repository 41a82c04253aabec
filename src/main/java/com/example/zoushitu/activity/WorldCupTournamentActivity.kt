/*
 * Full-screen landscape board with two odds lists, a champion pool and a final pool, both fetched
 * through LotteryApi. onCreate checks the local license first, then initViews wires one adapter
 * per list and shows the loading overlay. loadData then fetches both pools with up to three
 * attempts, binds them and starts a polling loop that calls loadData again every two minutes.
 * isRefreshing stops loads from overlapping, and hasLoadedData makes only the first load show and
 * hide the overlay. A one-second Handler loop drives the clock, D-pad keys move focus and page the
 * lists, and onDestroy stops both the clock and the polling.
 */
package com.example.zoushitu.activity

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.WorldCupTournamentAdapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.WorldCupTournamentResponse
import com.example.zoushitu.util.AuthManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WorldCupTournamentActivity : BaseLotteryActivity() {
    override val lotteryKey: String = "worldcup_tournament"

    private lateinit var tvDate: TextView
    private lateinit var tvChampionCloseTime: TextView
    private lateinit var tvFinalCloseTime: TextView
    private lateinit var tvChampionTitle: TextView
    private lateinit var tvFinalTitle: TextView
    private lateinit var championPanel: View
    private lateinit var finalPanel: View
    private lateinit var championRecyclerView: RecyclerView
    private lateinit var finalRecyclerView: RecyclerView
    private lateinit var championAdapter: WorldCupTournamentAdapter
    private lateinit var finalAdapter: WorldCupTournamentAdapter
    /**
     * Nullable, and reached only through safe calls: with no overlay, the loading steps are
     * skipped and dispatchKeyEvent treats the overlay as hidden.
     */
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 1000 ms, so after the first post in onCreate it runs until onDestroy
     * clears the handler.
     */
    private val timeRunnable = object : Runnable {
        override fun run() {
            updateDateTime()
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Decides which panel is highlighted and which list D-pad up and down will page.
     */
    private var activePanel = Panel.CHAMPION
    /**
     * Set at the start of loadData and cleared in its finally block, so a poll that fires during a
     * slow, retrying load is simply dropped.
     */
    private var isRefreshing = false
    /**
     * Once true, later loads neither show nor hide the overlay, so polling refreshes silently
     * behind the data already on screen.
     */
    private var hasLoadedData = false
    /**
     * Non-null means polling has started, and startPolling checks it so at most one loop exists.
     */
    private var refreshJob: kotlinx.coroutines.Job? = null

    private enum class Panel {
        CHAMPION,
        FINAL
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        // On failure the activity finishes before inflating, so no lateinit view is set and the
        // clock is never posted; onDestroy touches only the handler and the job, so it still runs.
        if (!checkAuth()) {
            finish()
            return
        }

        setContentView(R.layout.activity_worldcup_tournament)
        setupQrOverlay()
        initViews()
        loadData()
        // Started only after initViews, because updateDateTime writes tvDate.
        handler.post(timeRunnable)
    }

    private fun initViews() {
        tvDate = findViewById(R.id.tvDate)
        tvChampionCloseTime = findViewById(R.id.tvChampionCloseTime)
        tvFinalCloseTime = findViewById(R.id.tvFinalCloseTime)
        tvChampionTitle = findViewById(R.id.tvChampionTitle)
        tvFinalTitle = findViewById(R.id.tvFinalTitle)
        championPanel = findViewById(R.id.panelChampion)
        finalPanel = findViewById(R.id.panelFinal)
        championRecyclerView = findViewById(R.id.recyclerChampion)
        finalRecyclerView = findViewById(R.id.recyclerFinal)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)

        // The two adapters differ only in this Boolean argument.
        championAdapter = WorldCupTournamentAdapter(false)
        finalAdapter = WorldCupTournamentAdapter(true)

        championRecyclerView.layoutManager = LinearLayoutManager(this)
        finalRecyclerView.layoutManager = LinearLayoutManager(this)
        championRecyclerView.adapter = championAdapter
        finalRecyclerView.adapter = finalAdapter

        updatePanelSelection()
        showLoading("世界杯赔率加载中…")
    }

    private fun updateDateTime() {
        tvDate.text = SimpleDateFormat("M月d日 E HH:mm:ss", Locale.CHINA).format(Date())
    }

    private fun loadData() {
        if (isRefreshing) return
        isRefreshing = true
        if (!hasLoadedData) showLoading("世界杯赔率加载中…")

        lifecycleScope.launch {
            try {
                // Up to 3 attempts, 2 seconds apart
                repeat(3) { attempt ->
                    try {
                        // The two requests run one after the other, and both are fetched again on
                        // every attempt.
                        val championResponse = LotteryApi.getWorldCupChampionOddsCompat()
                        val finalResponse = LotteryApi.getWorldCupFinalOddsCompat()

                        // Bodies are read only from successful responses, so an HTTP failure
                        // leaves null here and the error text falls back to the status code.
                        val championBody = championResponse.takeIf { it.isSuccessful }?.body()
                        val finalBody = finalResponse.takeIf { it.isSuccessful }?.body()

                        // Both pools must pass at the HTTP level and report success == true; if
                        // only one passes, nothing is bound and the attempt counts as failed.
                        if (championResponse.isSuccessful && finalResponse.isSuccessful &&
                            championBody?.success == true && finalBody?.success == true
                        ) {
                            bindData(championBody, finalBody)
                            hasLoadedData = true
                            hideLoading()
                            // Only the first success starts the loop; later calls return at once
                            // because refreshJob is already set.
                            startPolling()
                            return@launch
                        }

                        // attempt runs 0, 1, 2, so the toast appears only after the third failure,
                        // at most about 4 s of waits later.
                        if (attempt == 2) {
                            Toast.makeText(
                                this@WorldCupTournamentActivity,
                                buildErrorMessage(
                                    championBody,
                                    finalBody,
                                    championResponse.code(),
                                    finalResponse.code()
                                ),
                                Toast.LENGTH_LONG
                            ).show()
                            // If earlier data exists, this load never showed the overlay, so it is
                            // left alone.
                            if (!hasLoadedData) hideLoading()
                            return@launch
                        }
                        delay(2000)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        if (attempt == 2) {
                            Toast.makeText(
                                this@WorldCupTournamentActivity,
                                "世界杯赔率加载失败: ${e.message}",
                                Toast.LENGTH_LONG
                            ).show()
                            if (!hasLoadedData) hideLoading()
                            return@launch
                        }
                        delay(2000)
                    }
                }
            } finally {
                isRefreshing = false
            }
        }
    }

    private fun bindData(
        championBody: WorldCupTournamentResponse,
        finalBody: WorldCupTournamentResponse
    ) {
        // A missing value or list becomes an empty list, which clears that panel.
        championAdapter.submitList(championBody.value?.list.orEmpty())
        finalAdapter.submitList(finalBody.value?.list.orEmpty())
        tvChampionCloseTime.text = "冠军截止：${championBody.value?.poolCloseDatetime ?: "--"}"
        tvFinalCloseTime.text = "冠亚军截止：${finalBody.value?.poolCloseDatetime ?: "--"}"
    }

    private fun buildErrorMessage(
        championBody: WorldCupTournamentResponse?,
        finalBody: WorldCupTournamentResponse?,
        championCode: Int,
        finalCode: Int
    ): String {
        // Example: a champion response of 200 whose body has success false and a null errorMessage
        // reads "HTTP 200"; a failed 500 response has a null body and reads "HTTP 500".
        val championMessage = championBody?.errorMessage ?: "HTTP $championCode"
        val finalMessage = finalBody?.errorMessage ?: "HTTP $finalCode"
        return "世界杯赔率加载失败：冠军[$championMessage] 冠亚军[$finalMessage]"
    }

    /**
     * The delay comes first, so the first refresh is two minutes after the first successful load.
     * loadData launches its own coroutine and returns at once, so this loop never waits for a
     * refresh to finish.
     */
    private fun startPolling() {
        if (refreshJob != null) return
        refreshJob = lifecycleScope.launch {
            while (isActive) {
                delay(120_000)
                loadData()
            }
        }
    }

    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // Access needs a stored license whose status is exactly "active".
        if (license == null || license.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    private fun showLoading(hint: String) {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    private fun hideLoading() {
        // A 300 ms fade. Visibility stays VISIBLE until the end action, so keys stay blocked
        // during the fade, and alpha is restored to 1 so the next showLoading appears opaque.
        val overlay = loadingOverlay ?: return
        overlay.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                overlay.visibility = View.GONE
                overlay.alpha = 1f
            }
            .start()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled, and only while the overlay is hidden; everything else
        // goes to super. Left and right are consumed even when that panel is already active.
        if (event.action == KeyEvent.ACTION_DOWN && loadingOverlay?.visibility != View.VISIBLE) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (activePanel != Panel.CHAMPION) {
                        activePanel = Panel.CHAMPION
                        updatePanelSelection()
                    }
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (activePanel != Panel.FINAL) {
                        activePanel = Panel.FINAL
                        updatePanelSelection()
                    }
                    return true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    pageActiveList(-1)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    pageActiveList(1)
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Example: first visible row 3 with a page size of 5 moves to 8 on down, capped at itemCount -
     * 1, and to 0 on up. When the target equals the current row, as on up at the top, nothing
     * scrolls.
     */
    private fun pageActiveList(direction: Int) {
        val recyclerView = activeRecyclerView()
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val adapter = recyclerView.adapter ?: return
        val itemCount = adapter.itemCount
        if (itemCount <= 0) return

        // With no row laid out, paging starts from position 0.
        val currentPosition = layoutManager.findFirstVisibleItemPosition().takeIf { it != RecyclerView.NO_POSITION } ?: 0
        val pageSize = calculatePageSize(recyclerView, layoutManager)
        val target = if (direction < 0) {
            (currentPosition - pageSize).coerceAtLeast(0)
        } else {
            (currentPosition + pageSize).coerceAtMost(itemCount - 1)
        }
        if (target != currentPosition) {
            // An offset of 0 puts the target row at the top edge of the list.
            layoutManager.scrollToPositionWithOffset(target, 0)
        }
    }

    private fun calculatePageSize(
        recyclerView: RecyclerView,
        layoutManager: LinearLayoutManager
    ): Int {
        // Partly visible rows are counted too. When both positions are NO_POSITION (-1), the count
        // is 1.
        val visibleCount = (layoutManager.findLastVisibleItemPosition() -
            layoutManager.findFirstVisibleItemPosition() + 1).coerceAtLeast(1)
        if (visibleCount > 1) return visibleCount

        // With one or no visible row, the page is estimated from height instead: a 600 px list
        // with 120 px rows gives 5. With no child, or a zero-height child, the fallback is also 5.
        val firstChildHeight = recyclerView.getChildAt(0)?.height ?: 0
        return if (firstChildHeight > 0) {
            (recyclerView.height / firstChildHeight).coerceAtLeast(1)
        } else {
            5
        }
    }

    private fun activeRecyclerView(): RecyclerView {
        return if (activePanel == Panel.CHAMPION) championRecyclerView else finalRecyclerView
    }

    private fun updatePanelSelection() {
        val championActive = activePanel == Panel.CHAMPION
        applyPanelState(championPanel, tvChampionTitle, championActive, "【焦点】冠军游戏", "冠军游戏")
        applyPanelState(finalPanel, tvFinalTitle, !championActive, "【焦点】冠亚军游戏", "冠亚军游戏")
        // Each close-time label takes its own accent color when its panel is active and a shared
        // muted color otherwise.
        tvChampionCloseTime.setTextColor(if (championActive) 0xFFFFF0A8.toInt() else 0xFF9FB0C1.toInt())
        tvFinalCloseTime.setTextColor(if (!championActive) 0xFFD6F4A3.toInt() else 0xFF9FB0C1.toInt())
    }

    private fun applyPanelState(
        panel: View,
        title: TextView,
        selected: Boolean,
        activeText: String,
        inactiveText: String
    ) {
        panel.setBackgroundResource(
            if (selected) R.drawable.bg_worldcup_panel_active
            else R.drawable.bg_worldcup_panel_inactive
        )
        // The unselected panel is dimmed, and scale is reset to 1 on both panels every time.
        panel.alpha = if (selected) 1f else 0.82f
        panel.scaleX = 1f
        panel.scaleY = 1f
        title.text = if (selected) activeText else inactiveText
        title.setTextColor(if (selected) 0xFFFFF7D1.toInt() else 0xFFB0BEC5.toInt())
        // The selected title gets a partly transparent background; the other gets a fully
        // transparent one.
        title.setBackgroundColor(if (selected) 0x33FFD54F else 0x00000000)
    }

    /**
     * The handler cleanup stops the clock and the cancel ends polling. A load still in flight runs
     * in lifecycleScope, which is cancelled with the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        refreshJob?.cancel()
        refreshJob = null
    }
}
