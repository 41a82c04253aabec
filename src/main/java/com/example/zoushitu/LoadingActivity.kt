/*
 * Runs the splash screen: it shows step text, a dot animation and elapsed seconds on the
 * main-thread handler, then fires the authorization and init calls in parallel on IO and waits for
 * both. The saved authorization result decides where to go next. A valid license with a remembered
 * lottery key opens that key's style activity directly, and may prefetch its data into a private
 * cache file first. Every other case goes to MainActivity. goMain and routeToMainSafely share the
 * goMainCalled flag, so only one navigation proceeds, and every failure path falls back to
 * routeToMainSafely.
 */
package com.example.zoushitu

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.config.StyleConfig
import com.example.zoushitu.data.AuthResponse
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.CrashReporter
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.StylePrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * LoadingActivity — 启动加载页
 *
 * 驱动逻辑：
 * 1. 固定 5 步进度条，显示步骤文字、动态圆点与已等待时间
 * 2. 读取设备信息，并行请求授权与初始化接口（均有 6 秒超时保护）
 * 3. initDeferred 超时或异常时标记为离线模式，仍会继续进入主界面
 * 4. 授权有效且有上次选择的彩种时，后台预取数据写入缓存，并直接启动对应风格页面
 */
class LoadingActivity : AppCompatActivity() {

    // ── 视图元素 ─────────────────────────────────────────────────────────────────
    private lateinit var rootLayout: FrameLayout
    private lateinit var tvLoading: TextView
    private lateinit var tvHint: TextView
    private lateinit var tvStep: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvVersion: TextView
    private lateinit var progressBar: ProgressBar

    // ── 动态圆点动画 ─────────────────────────────────────────────────────────────
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Self-reposting runnable that cycles the loading text through four dot suffixes every
     * DOT_INTERVAL_MS; the onStop and onDestroy overrides stop the loop.
     */
    private val dotRunnable = object : Runnable {
        private var tick = 0
        private val dots = arrayOf("", ".", "..", "...")
        override fun run() {
            // tick grows without bound and the modulo picks the suffix, e.g. tick 5 gives 5 % 4 =
            // 1, which is one dot.
            tvLoading.text = "正在加载数据${dots[tick++ % dots.size]}"
            handler.postDelayed(this, DOT_INTERVAL_MS)
        }
    }

    // ── 加载计时 ─────────────────────────────────────────────────────────────────
    private var pageStartAt = 0L
    /**
     * Reposts itself every second to show whole seconds since pageStartAt, so pageStartAt must be
     * set before this is first posted.
     */
    private val timeRunnable = object : Runnable {
        override fun run() {
            // Integer division truncates, so 2999 ms shows as 2s.
            val sec = (System.currentTimeMillis() - pageStartAt) / 1000L
            tvTime.text = "已等待 ${sec}s"
            handler.postDelayed(this, 1000L)
        }
    }

    // ── 守护标志 ──────────────────────────────────────────────────────────────────
    private var goMainCalled = false

    /** 授权响应（保存后在跳转 MainActivity 前决定路由） */
    private var authResult: AuthResponse? = null

    // ── 步骤定义（步骤文字与对应进度） ──────────────────────────────────────────
    private val STEPS: Array<Pair<String, Int>> = arrayOf(
        "正在初始化系统环境..."       to 8,
        "正在读取设备信息..."         to 28,
        "正在连接数据服务器..."       to 55,
        "正在同步彩票走势数据..."     to 80,
        "加载完成，即将进入主界面..."  to 100
    )

    // ── 常量（毫秒）────────────────────────────────────────────────────────────
    companion object {
        private const val TAG = "LoadingActivity"
        // Limit applied separately to each of the two parallel API calls, so the network phase
        // waits about 6 seconds at most in total, not 12.
        private const val API_TIMEOUT_MS = 6_000L
        private const val DOT_INTERVAL_MS = 450L
        private const val DONE_DELAY_MS = 300L
    }

    // ══════════════════════════════════════════════════════════════════════════════
    //  生命周期
    // ══════════════════════════════════════════════════════════════════════════════

    override fun onCreate(savedInstanceState: Bundle?) {
        // Marked before setTheme and super.onCreate so a crash during theme or window setup still
        // leaves a breadcrumb.
        CrashReporter.bootstrapMark(this, "loading:onCreate:enter")
        // Set before super.onCreate so the theme applies to the window the activity creates.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        CrashReporter.recordAction("loading:onCreate")
        pageStartAt = System.currentTimeMillis()

        // 沉浸模式（加载页全屏，保持屏幕常亮）
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
        )

        CrashReporter.recordAction("loading:onCreate:beforeSetContentView")
        // All findViewById calls below depend on this layout; any of the lateinit views used
        // before this point would throw.
        setContentView(R.layout.activity_loading)
        CrashReporter.recordAction("loading:onCreate:afterSetContentView")

        rootLayout = findViewById(R.id.rootLayout)
        tvLoading = findViewById(R.id.tvLoading)
        tvHint = findViewById(R.id.tvHint)
        tvStep = findViewById(R.id.tvStep)
        tvTime = findViewById(R.id.tvTime)
        tvVersion = findViewById(R.id.tvVersion)
        progressBar = findViewById(R.id.progressBar)

        // A missing or failing package lookup just leaves the version label unchanged instead of
        // crashing the splash.
        runCatching {
            tvVersion.text = "v${packageManager.getPackageInfo(packageName, 0).versionName}"
        }

        // ── 读取 lastKey：非 kl8 彩种在新系统上旋转为横向显示 ──────────────────────
        val lastKeyLegacy = StylePrefs.getLastEntry(this)?.trim()?.lowercase().orEmpty()
        // API 19 is the boundary used throughout: 19 and below skip rotation, the init network
        // calls and prefetch.
        val isModern = Build.VERSION.SDK_INT > 19
        Log.d(TAG, "lotteryKey = '$lastKeyLegacy'")
        // Only a non-blank remembered key other than kl8 rotates the layout; a first launch with
        // no key stays portrait.
        if (isModern && lastKeyLegacy.isNotBlank() && lastKeyLegacy != "kl8") {
            applyRotationLikeLicenseDialog()
        } else if (!isModern) {
            CrashReporter.recordAction("loading:legacySkipStartupExtras:onCreate")
        }

        // 启动动画
        handler.post(dotRunnable)
        handler.post(timeRunnable)

        // Posting to the root view defers initialization until the view is attached, so the
        // progress bar and step text exist when startInit updates them.
        rootLayout.post {
            CrashReporter.recordAction("loading:rootLayout:postStartInit")
            if (Build.VERSION.SDK_INT <= 19) {
                CrashReporter.recordAction("loading:legacyBypassStartInit")
                tvStep.text = "检测到旧版 Android，正在切换兼容启动模式..."
                tvHint.text = "将直接进入主界面进行授权检查，避免旧设备在加载页初始化时闪退"
                setProgressCompat(100)
                // The short delay lets the full progress bar show before leaving;
                // routeToMainSafely is used because authResult is still null on this path.
                handler.postDelayed({
                    routeToMainSafely("legacy_bypass")
                }, DONE_DELAY_MS)
                return@post
            }
            // 立即开始初始化
            startInit()
        }
    }

    // ── 旋转状态记录 ───────────────────────────────────────────
    private var rotationApplied = false

    /**
     * 将根布局旋转 90° 横向显示（只执行一次）
     * - 交换根布局宽高
     * - 以新尺寸中心为轴旋转 90°
     * - 平移使内容居中于屏幕
     */
    private fun applyRotationLikeLicenseDialog() {
        // The flag makes repeated calls a no-op, so the transforms are never stacked.
        if (rotationApplied) return
        rotationApplied = true

        rootLayout.post {
            val dm = resources.displayMetrics
            val sw = dm.widthPixels
            val sh = dm.heightPixels

            // 旋转前交换宽高
            val lp = rootLayout.layoutParams
            // The layout is sized with the screen's dimensions swapped, so after a 90° turn it
            // exactly covers the portrait screen.
            lp.width = sh
            lp.height = sw
            rootLayout.layoutParams = lp

            // The pivot is the center of the new, swapped-size layout.
            rootLayout.pivotX = sh / 2f
            rootLayout.pivotY = sw / 2f

            // 旋转 90°
            rootLayout.rotation = 90f
            // This moves the layout's center onto the screen's center. For a 1080×2400 screen the
            // layout is 2400×1080 with its center at (1200, 540); translating by -660 and +660
            // moves it to (540, 1200), the screen center.
            rootLayout.translationX = (sw - sh) / 2f
            rootLayout.translationY = (sh - sw) / 2f

            rootLayout.requestLayout()
        }
    }

    // ══════════════════════════════════════════════════════════════════════════════
    //  核心初始化逻辑
    // ══════════════════════════════════════════════════════════════════════════════

    private fun startInit() {
        // Runs on the main dispatcher of lifecycleScope, so the view updates between the IO blocks
        // are safe, and the work is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            try {
                CrashReporter.recordAction("loading:startInit:enter")
                setStep(0)

                // 1. 读取设备信息（IO 线程）
                val deviceCode = withContext(Dispatchers.IO) {
                    // A failing device-code read falls back to a fixed placeholder so both API
                    // calls still get an argument.
                    try { DeviceUtil.getDeviceCode(this@LoadingActivity) } catch (e: Throwable) {
                        Log.w(TAG, "getDeviceCode failed", e)
                        "unknown_device"
                    }
                }
                CrashReporter.recordAction("loading:startInit:deviceCodeReady")
                setStep(1)

                // 2. 连接授权服务器（6 秒超时保护）
                setStep(2)
                // Written from the init coroutine and read after initDeferred.await(), so it is
                // only checked once that call has finished.
                var isOfflineMode = false
                val deviceModel    = DeviceUtil.getDeviceModel()
                val androidVersion = DeviceUtil.getAndroidVersion()
                val appVersion     = DeviceUtil.getAppVersion(this@LoadingActivity)
                CrashReporter.recordAction("loading:startInit:deviceInfoReady")

                // Any failure, including the timeout, becomes null, which goMain later treats as a
                // network failure and routes to MainActivity.
                val authDeferred = async(Dispatchers.IO) {
                    try {
                        withTimeout(API_TIMEOUT_MS) {
                            LotteryApi.checkAuthCompat(
                                deviceCode, deviceModel, androidVersion, appVersion
                            ).body()
                        }
                    } catch (e: Throwable) { null }
                }
                // The init result is not used; only whether it timed out or threw matters, and
                // either case sets offline mode.
                val initDeferred = async(Dispatchers.IO) {
                    try {
                        withTimeout(API_TIMEOUT_MS) {
                            LotteryApi.init(deviceCode)
                        }
                    } catch (e: TimeoutCancellationException) {
                        isOfflineMode = true
                        Log.w(TAG, "LotteryApi.init timeout (${API_TIMEOUT_MS}ms) → 离线模式")
                    } catch (e: Throwable) {
                        isOfflineMode = true
                        Log.w(TAG, "LotteryApi.init throwable → 离线模式: ${e.message}")
                    }
                }

                // Both requests are already running, so waiting on auth first does not delay init;
                // the total wait is the slower of the two.
                authResult = authDeferred.await()
                CrashReporter.recordAction("loading:startInit:authAwaited:${if (authResult != null) "ok" else "null"}")
                initDeferred.await()
                CrashReporter.recordAction("loading:startInit:initAwaited")

                // 保存授权信息
                authResult?.let { AuthManager.saveLicense(this@LoadingActivity, it) }
                CrashReporter.recordAction("loading:startInit:licenseSaved")

                // 3. 步骤 3：同步彩票数据（超时保护已在 initDeferred 中处理）
                setStep(3)

                // 4. ── 预取：读取 lastKey，后台拉数据写入缓存 ────────────────
                // 预取条件：SDK > 19、有 lastKey 且授权有效。
                // 异步执行，不阻塞 goMain。
                val lastKey = StylePrefs.getLastEntry(this@LoadingActivity)?.trim()?.lowercase().orEmpty()
                val auth = authResult
                // Prefetch needs a strictly "active" status and not a first install, which is
                // narrower than goMain's check; for example, any status other than "expired" or
                // "inactive" still opens the style page without prefetching.
                val isActive = auth != null && auth.success &&
                        auth.license.status == "active" &&
                        auth.is_first_install != true
                CrashReporter.recordAction("loading:startInit:prefetchDecision:${if (lastKey.isBlank()) "none" else lastKey}:$isActive:legacySkip=${Build.VERSION.SDK_INT <= 19}")
                if (Build.VERSION.SDK_INT > 19 && isActive && lastKey.isNotBlank()) {
                    // 后台预取，不 await，不阻塞
                    launch(Dispatchers.IO) {
                        // Started as a child without await, so goMain can be scheduled right away;
                        // it runs only while lifecycleScope is active.
                        prefetchLotteryData(deviceCode, lastKey)
                    }
                }

                setStep(4)

                // 5. 状态提示
                tvHint.text = if (isOfflineMode)
                    "⚠ 网络超时，已切换离线模式进入"
                else
                    "✓ 数据同步完成，正在进入主界面"
                CrashReporter.recordAction("loading:startInit:done:offline=$isOfflineMode")

                // The delay lets the final step and hint stay visible briefly before navigation.
                handler.postDelayed({ goMain() }, DONE_DELAY_MS)
            } catch (e: Throwable) {
                // Any unexpected exception in the sequence above lands here, and the fallback goes
                // to MainActivity instead of leaving the user on the splash.
                CrashReporter.reportHandledThrowable("LoadingActivity.startInit", e, mapOf(
                    "stage" to "startInit"
                ))
                Log.e(TAG, "LoadingActivity 初始化失败，改为兜底进入 MainActivity", e)
                tvStep.text = "启动兼容模式中..."
                tvHint.text = "加载页初始化异常，正在回到主界面继续启动"
                handler.postDelayed({ routeToMainSafely("start_init_failure") }, DONE_DELAY_MS)
            }
        }
    }

    /**
     * 【预取】后台预拉 lastKey 指定彩种的数据并写入缓存文件
     * 在 IO 线程调用，不阻塞 goMain 主线程跳转
     */
    private suspend fun prefetchLotteryData(deviceCode: String, lotteryKey: String) {
        try {
            val gson = com.google.gson.Gson()
            // Keys must already be trimmed and lowercase to match, which the caller ensures. pl,
            // pl3 and pl5 share one endpoint that takes the key as a type argument.
            val json = when (lotteryKey) {
                "pl"  -> gson.toJson(LotteryApi.service.getPl(deviceCode, "pl").list)
                "pl3" -> gson.toJson(LotteryApi.service.getPl(deviceCode, "pl3").list)
                "pl5" -> gson.toJson(LotteryApi.service.getPl(deviceCode, "pl5").list)
                "dlt" -> gson.toJson(LotteryApi.service.getDlt(deviceCode).list)
                "qxc" -> gson.toJson(LotteryApi.service.getQxc(deviceCode).list)
                "kl8" -> {
                    // These endpoints return a response wrapper, so a null body or list ends
                    // prefetch without writing a file.
                    val resp = LotteryApi.service.getKL8(deviceCode).body()
                    resp?.list?.let { gson.toJson(it) } ?: run {
                        Log.w(TAG, "预取 kl8 失败：响应为空"); return
                    }
                }
                "qlc" -> {
                    val resp = LotteryApi.service.getQLC(deviceCode).body()
                    resp?.list?.let { gson.toJson(it) } ?: run {
                        Log.w(TAG, "预取 qlc 失败：响应为空"); return
                    }
                }
                "ssq" -> {
                    val resp = LotteryApi.service.getSSQ(deviceCode).body()
                    resp?.list?.let { gson.toJson(it) } ?: run {
                        Log.w(TAG, "预取 ssq 失败：响应为空"); return
                    }
                }
                "fc3d" -> {
                    val resp = LotteryApi.service.getFC3D(deviceCode).body()
                    resp?.list?.let { gson.toJson(it) } ?: run {
                        Log.w(TAG, "预取 fc3d 失败：响应为空"); return
                    }
                }
                else -> {
                    Log.d(TAG, "预取跳过（不支持的彩种）: $lotteryKey")
                    return
                }
            }

            // Written to the app's private files directory as cache_<key>.json; MODE_PRIVATE
            // replaces any earlier cache for the same key.
            openFileOutput("cache_$lotteryKey.json", MODE_PRIVATE).bufferedWriter().use { it.write(json) }
            Log.d(TAG, "✅ 预取缓存写入成功: cache_$lotteryKey.json")
        } catch (e: Throwable) {
            // 预取失败不影响启动
            Log.w(TAG, "预取失败（不影响启动）: $lotteryKey → ${e.message}")
        }
    }

    // ══════════════════════════════════════════════════════════════════════════════
    //  跳转 MainActivity / 彩种页面
    // ══════════════════════════════════════════════════════════════════════════════

    private fun goMain() {
        CrashReporter.recordAction("loading:goMain:enter")
        // One-shot guard shared with routeToMainSafely, so the delayed posts and fallbacks cannot
        // start a second activity or act on a finishing activity.
        if (goMainCalled || isFinishing || isDestroyed) return
        goMainCalled = true

        // ── 授权检查 ──────────────────────────────────────────────────────────────
        // 旧系统/无响应/授权失败/首次安装/过期/未激活 → 跳转 MainActivity，由其负责处理对话框
        val license   = authResult
        // A null response, a failed response, a first install or an expired or inactive license
        // all send the user to MainActivity. So does API 19 or lower, where authResult is never
        // set.
        val needDialog = !android.os.Build.VERSION.SDK_INT.let { it > 19 } || license == null || !license.success
                || license.is_first_install == true
                || license.license.status == "expired"
                || license.license.status == "inactive"

        if (needDialog) {
            val reason = license?.license?.status ?: "网络失败"
            CrashReporter.recordAction("loading:goMain:routeMain:${license?.license?.status ?: "network_null"}")
            Log.d(TAG, "授权状态异常 [$reason]，跳转 MainActivity 由其负责处理对话框")
            try {
                startActivity(Intent(this, MainActivity::class.java))
                @Suppress("DEPRECATION")
                overridePendingTransition(0, 0)
                finish()
            } catch (e: Throwable) {
                CrashReporter.reportHandledThrowable("LoadingActivity.goMain.routeMain", e, mapOf(
                    "license_status" to (license?.license?.status ?: "network_null")
                ))
                CrashReporter.recordAction("loading:goMain:routeMainFailed:${e.javaClass.simpleName}")
                // Clears the guard so the delayed routeToMainSafely call is not rejected by the
                // same flag.
                goMainCalled = false
                handler.postDelayed({ routeToMainSafely("go_main_route_main_failure") }, DONE_DELAY_MS)
            }
            return
        }

        // ── 授权有效，按彩种路由 ──────────────────────────────────────────────────
        val lastKey    = StylePrefs.getLastEntry(this)
        // Unlike startInit, the key is used here without trimming or lowercasing.
        val cfg        = lastKey?.let { StyleConfig.get(it) }
        // The saved style ID is matched against the config's styles; if there is no match or no
        // saved ID, the default style is used, and an unknown key gives null, which leads to
        // MainActivity.
        val savedSid   = lastKey?.let { StylePrefs.getStyle(this, it) }
        val entryStyle = cfg?.let { c ->
            c.styles?.firstOrNull { it.styleId == savedSid } ?: c.defaultStyle
        }

        runCatching {
            if (entryStyle != null) {
                // 老用户直接启动对应风格
                CrashReporter.recordAction("loading:goMain:launchStyle:${entryStyle.activity.simpleName}:${entryStyle.styleId}")
                // Recorded before startActivity, so a crash while the style activity launches can
                // be tied to this key and style.
                CrashReporter.markPendingLaunch(lastKey.orEmpty(), entryStyle.activity.simpleName, entryStyle.styleId)
                Log.d(TAG, "老用户直接启动: $lastKey → ${entryStyle.activity.simpleName}")
                startActivity(Intent(this, entryStyle.activity))
            } else {
                CrashReporter.recordAction("loading:goMain:fallbackMain")
                Log.d(TAG, "新用户，跳转 MainActivity 选彩种")
                startActivity(Intent(this, MainActivity::class.java))
            }
        }.onSuccess {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
            finish()
        }.onFailure { e ->
            if (entryStyle != null) CrashReporter.clearPendingLaunchProbe()
            // The pending-launch marker set above is cleared first, since that launch did not
            // happen.
            CrashReporter.reportHandledThrowable("LoadingActivity.goMain", e, mapOf(
                "last_key" to (lastKey.orEmpty()),
                "style_id" to (entryStyle?.styleId.orEmpty()),
                "activity_name" to (entryStyle?.activity?.name ?: MainActivity::class.java.name)
            ))
            CrashReporter.recordAction("loading:goMain:launchFailed:${e.javaClass.simpleName}")
            // Reset for the same reason as in the needDialog branch, so the fallback route can
            // run.
            goMainCalled = false
            handler.postDelayed({ routeToMainSafely("go_main_launch_failure") }, DONE_DELAY_MS)
        }
    }

    /**
     * Last-resort route to MainActivity that ignores authorization; the reason string only labels
     * the breadcrumb and report.
     */
    private fun routeToMainSafely(reason: String) {
        if (goMainCalled || isFinishing || isDestroyed) return
        goMainCalled = true
        CrashReporter.recordAction("loading:routeToMainSafely:$reason")
        try {
            startActivity(Intent(this, MainActivity::class.java))
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
            finish()
        } catch (e: Throwable) {
            CrashReporter.reportHandledThrowable("LoadingActivity.routeToMainSafely", e, mapOf(
                "reason" to reason
            ))
            Log.e(TAG, "routeToMainSafely failed", e)
            // Even if MainActivity cannot start, the splash is still closed rather than left
            // running.
            finish()
        }
    }

    // ══════════════════════════════════════════════════════════════════════════════
    //  步骤更新（ProgressBar 动画 + 步骤文字）
    // ══════════════════════════════════════════════════════════════════════════════

    private fun setStep(index: Int) {
        // Out-of-range indices are ignored, so only 0 to 4 change the display, e.g. index 2 shows
        // the server text at 55%.
        if (index < 0 || index >= STEPS.size) return
        val (text, progress) = STEPS[index]
        tvStep.text = text
        setProgressCompat(progress)
        Log.d(TAG, "Step $index → $text ($progress%)")
    }

    private fun setProgressCompat(progress: Int) {
        // On API 24 and higher, the two-argument setProgress is called through reflection to
        // animate the change; if that call fails, the plain setter is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val handled = runCatching {
                val method = ProgressBar::class.java.getMethod("setProgress", Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType)
                method.invoke(progressBar, progress, true)
                true
            }.getOrElse { false }
            if (!handled) progressBar.progress = progress
        } else {
            progressBar.progress = progress
        }
    }

    // ══════════════════════════════════════════════════════════════════════════════
    //  生命周期清理
    // ══════════════════════════════════════════════════════════════════════════════

    override fun onStop() {
        super.onStop()
        // Only the two animation loops are removed here, so a pending navigation post still runs
        // if the activity is merely stopped.
        handler.removeCallbacks(dotRunnable)
        handler.removeCallbacks(timeRunnable)
    }

    override fun onDestroy() {
        // Clears every pending post, including delayed goMain or routeToMainSafely calls, so none
        // runs after destruction.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
