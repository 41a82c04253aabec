/*
 * Captures uncaught and handled exceptions as one JSON report in app-private storage, copies it to
 * external storage, and posts it to a configured endpoint, deleting it only after the server
 * confirms success. It also keeps a rolling history of actions and lifecycle events in
 * SharedPreferences. Two probe files, one for launch and one for activity stage, are written
 * before risky work and cleared on resume or by the caller. A probe still present at the next init
 * is reported as a non-fatal crash. bootstrapInit or init must run first, because nearly every
 * public method silently does nothing until appContext is set.
 */
package com.example.zoushitu.util

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

object CrashReporter {
    private const val TAG = "CrashReporter"
    private const val PREF_NAME = "crash_reporter_prefs"
    private const val PENDING_FILE_NAME = "pending_crash.json"
    private const val KEY_LAST_ACTION = "last_action"
    private const val KEY_ACTION_HISTORY = "action_history"
    /**
     * Upper bound on lines kept in the action history; recordAction drops the oldest lines beyond
     * this count.
     */
    private const val MAX_ACTION_HISTORY = 30
    /**
     * Used both under the app-specific external files dir and at the root of shared external
     * storage.
     */
    private const val EXTERNAL_CRASH_DIR_NAME = "zoushitu-crash"
    private const val ACTIVITY_STAGE_PROBE_FILE_NAME = "activity_stage_probe.json"

    /**
     * Set by bootstrapInit or init; most public methods check isInitialized and return without
     * effect until then.
     */
    private lateinit var appContext: Context

    /**
     * Read outside the lock for the fast path and rechecked inside it, so init's body runs once.
     */
    @Volatile
    private var initialized = false

    /**
     * Same double-checked pattern, so repeated bootstrapInit or init calls never chain the handler
     * onto itself.
     */
    @Volatile
    private var crashHandlerInstalled = false

    /**
     * Built on first upload; the short timeouts bound how long the synchronous upload inside the
     * crash handler can delay the previous handler.
     */
    private val httpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Looked up on every call rather than cached, so each payload and each upload uses the
     * endpoint current at that moment.
     */
    private fun crashEndpointUrl(): String = NetworkEndpointConfig.crashReportUrl()

    /**
     * Sets the context only if none is set yet and installs the crash handler; it does not upload,
     * register callbacks or set initialized, so init still runs its full body later.
     */
    fun bootstrapInit(context: Context) {
        try {
            if (!::appContext.isInitialized) {
                appContext = context.applicationContext
            }
            ensureCrashHandlerInstalled()
        } catch (t: Throwable) {
            Log.e(TAG, "bootstrapInit failed", t)
        }
    }

    /**
     * bootstrapInit comes first because recordAction returns early while no context is set.
     */
    fun bootstrapMark(context: Context, action: String) {
        try {
            bootstrapInit(context)
            recordAction(action)
        } catch (t: Throwable) {
            Log.e(TAG, "bootstrapMark failed: $action", t)
        }
    }

    fun init(application: Application) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return

            // Replaces any context already set by bootstrapInit.
            appContext = application.applicationContext
            ensureCrashHandlerInstalled()
            // The pending file holds one report at a time and persistHandledThrowable refuses to
            // replace a pending fatal one, so last run's report is sent first to free the slot for
            // the probe reports below. Each step is wrapped on its own so one failure does not
            // skip the rest.
            runCatching { uploadPendingCrashSync() }
                .onFailure { Log.e(TAG, "uploadPendingCrashSync failed", it) }
            // On a successful synchronous upload the pending slot is empty again before the launch
            // probe is checked.
            runCatching { reportStaleActivityStageProbeIfAny(uploadSynchronously = true) }
                .onFailure { Log.e(TAG, "reportStaleActivityStageProbeIfAny failed", it) }
            runCatching { reportStalePendingLaunchIfAny(uploadSynchronously = true) }
                .onFailure { Log.e(TAG, "reportStalePendingLaunchIfAny failed", it) }
            runCatching { registerLifecycleCallbacks(application) }
                .onFailure { Log.e(TAG, "registerLifecycleCallbacks failed", it) }
            // Background retry for anything still pending, e.g. when the synchronous calls above
            // failed on the network.
            runCatching { uploadPendingCrashAsync() }
                .onFailure { Log.e(TAG, "uploadPendingCrashAsync failed", it) }
            // Set last, inside the lock, so a concurrent caller blocked on the lock sees it and
            // returns.
            initialized = true
        }
    }

    /**
     * Appends "timestamp | action" to the newline-joined history and keeps the last 30 lines; with
     * 30 stored lines, adding one drops the oldest. Action text containing a newline becomes
     * several history lines.
     */
    fun recordAction(action: String) {
        if (!::appContext.isInitialized) return
        val safeAction = action
        // An empty stored history yields one empty line from lineSequence, which the blank filter
        // removes.
        val recentActions = (prefs().getString(KEY_ACTION_HISTORY, "").orEmpty().lineSequence() + "${isoNow()} | $safeAction")
            .filter { it.isNotBlank() }
            .toList()
            .takeLast(MAX_ACTION_HISTORY)
            .joinToString("\n")
        // The last action is also stored alone so payloads and probes can read it without parsing
        // the history.
        prefs().edit()
            .putString(KEY_LAST_ACTION, safeAction)
            .putString(KEY_ACTION_HISTORY, recentActions)
            .apply()
    }

    /**
     * Single-slot probe: each call overwrites the previous one. If the process dies before
     * clearActivityStageProbe runs, the next init reports it. Extras are stored as a nested object
     * and come back prefixed when reported.
     */
    fun markActivityStageProbe(
        activityName: String,
        lotteryKey: String,
        styleId: String,
        stage: String,
        extras: Map<String, String> = emptyMap()
    ) {
        if (!::appContext.isInitialized) return
        try {
            val payload = JSONObject().apply {
                put("activity_name", activityName)
                put("lottery_key", lotteryKey)
                put("style_id", styleId)
                put("stage", stage)
                put("marked_at", isoNow())
                put("last_action", prefs().getString(KEY_LAST_ACTION, "").orEmpty())
                put("extras", JSONObject().apply {
                    extras.forEach { (key, value) -> put(key, value) }
                })
            }.toString()
            // Only this internal copy is read back; the external mirror is only written.
            activityStageProbeFile().writeText(payload, Charsets.UTF_8)
            mirrorTextToExternal(ACTIVITY_STAGE_PROBE_FILE_NAME, payload)
        } catch (t: Throwable) {
            Log.e(TAG, "write activity stage probe failed", t)
        }
    }

    /**
     * With a null name the probe is always deleted; with a name it is deleted only if the stored
     * name matches or is blank, so one activity cannot clear another's probe. Unparseable content
     * throws into the catch and leaves the file.
     */
    fun clearActivityStageProbe(activityName: String? = null) {
        if (!::appContext.isInitialized) return
        try {
            val file = activityStageProbeFile()
            if (!file.exists()) return
            if (activityName != null) {
                val json = JSONObject(file.readText(Charsets.UTF_8))
                if (!json.optString("activity_name").isBlank() && json.optString("activity_name") != activityName) {
                    return
                }
            }
            file.delete()
        } catch (t: Throwable) {
            Log.e(TAG, "clear activity stage probe failed", t)
        }
    }

    private fun reportStaleActivityStageProbeIfAny(uploadSynchronously: Boolean = false) {
        val json = readActivityStageProbeFromFile() ?: return
        val activityName = json.optString("activity_name")
        // A probe without an activity name is ignored and left on disk.
        if (activityName.isBlank()) return
        val lotteryKey = json.optString("lottery_key")
        val styleId = json.optString("style_id")
        val stage = json.optString("stage")
        val markedAt = json.optString("marked_at")
        // Mutable so stored extras can be added under an "activity_stage_probe_extra_" prefix,
        // keeping them apart from the fixed keys.
        val extras = mutableMapOf(
            "activity_stage_probe_activity" to activityName,
            "activity_stage_probe_lottery" to lotteryKey,
            "activity_stage_probe_style_id" to styleId,
            "activity_stage_probe_stage" to stage,
            "activity_stage_probe_marked_at" to markedAt,
            "activity_stage_probe_last_action" to json.optString("last_action")
        )
        json.optJSONObject("extras")?.let { extraJson ->
            extraJson.keys().forEach { key ->
                extras["activity_stage_probe_extra_$key"] = extraJson.optString(key)
            }
        }
        // The thread recorded here is the one running init, not the one that was running the
        // activity.
        val reported = persistHandledThrowable(
            thread = Thread.currentThread(),
            throwable = IllegalStateException("Activity likely crashed before stable render: $activityName @ $stage"),
            fatal = false,
            source = "CrashReporter.activityStageProbe",
            extras = extras
        )
        // The probe is cleared only once the report is persisted; if persisting is refused because
        // a fatal report is pending, the probe stays and is retried on the next init.
        if (reported) {
            clearActivityStageProbe(activityName)
            if (uploadSynchronously) {
                uploadPendingCrashSync()
            } else {
                uploadPendingCrashAsync()
            }
        }
    }

    /**
     * Stores the pending launch twice, in prefs with a synchronous commit() and in a JSON file
     * plus external mirror, both with the same timestamp; the stale check prefers the file and
     * falls back to prefs.
     */
    fun markPendingLaunch(lotteryKey: String, activityName: String, styleId: String) {
        if (!::appContext.isInitialized) return
        val now = isoNow()
        prefs().edit()
            .putString(KEY_PENDING_LAUNCH_LOTTERY, lotteryKey)
            .putString(KEY_PENDING_LAUNCH_ACTIVITY, activityName)
            .putString(KEY_PENDING_LAUNCH_STYLE_ID, styleId)
            .putString(KEY_PENDING_LAUNCH_AT, now)
            .commit()
        try {
            val payload = JSONObject().apply {
                put(KEY_PENDING_LAUNCH_LOTTERY, lotteryKey)
                put(KEY_PENDING_LAUNCH_ACTIVITY, activityName)
                put(KEY_PENDING_LAUNCH_STYLE_ID, styleId)
                put(KEY_PENDING_LAUNCH_AT, now)
            }.toString()
            launchProbeFile().writeText(payload, Charsets.UTF_8)
            mirrorTextToExternal(LAUNCH_PROBE_FILE_NAME, payload)
        } catch (t: Throwable) {
            Log.e(TAG, "write launch probe file failed", t)
        }
        recordAction("launchProbe:pending:$lotteryKey:$activityName:$styleId")
    }

    /**
     * Called on every resume and matched by simple class name, so only the exact activity named in
     * markPendingLaunch clears the probe.
     */
    private fun clearPendingLaunchIfReached(activityName: String) {
        val pendingActivity = prefs().getString(KEY_PENDING_LAUNCH_ACTIVITY, "")
            .orEmpty()
        if (pendingActivity.isNotBlank() && pendingActivity == activityName) {
            clearPendingLaunchState(recordReached = true, reachedActivity = activityName)
        }
    }

    /**
     * Clears without logging a "reached" action.
     */
    fun clearPendingLaunchProbe() {
        if (!::appContext.isInitialized) return
        clearPendingLaunchState(recordReached = false, reachedActivity = "")
    }

    /**
     * Prefs are cleared before the file; both are removed even if only one existed.
     */
    private fun clearPendingLaunchState(recordReached: Boolean, reachedActivity: String) {
        prefs().edit()
            .remove(KEY_PENDING_LAUNCH_LOTTERY)
            .remove(KEY_PENDING_LAUNCH_ACTIVITY)
            .remove(KEY_PENDING_LAUNCH_STYLE_ID)
            .remove(KEY_PENDING_LAUNCH_AT)
            .apply()
        runCatching {
            val file = launchProbeFile()
            if (file.exists()) {
                file.delete()
            }
        }.onFailure {
            Log.e(TAG, "delete launch probe file failed", it)
        }
        if (recordReached && reachedActivity.isNotBlank()) {
            recordAction("launchProbe:reached:$reachedActivity")
        }
    }

    private fun reportStalePendingLaunchIfAny(uploadSynchronously: Boolean = false) {
        val probeJson = readLaunchProbeFromFile()
        // The activity comes from the file when it has a non-blank value, otherwise from prefs.
        val pendingActivity = probeJson?.optString(KEY_PENDING_LAUNCH_ACTIVITY)
            ?.takeIf { it.isNotBlank() }
            ?: prefs().getString(KEY_PENDING_LAUNCH_ACTIVITY, "").orEmpty()
        if (pendingActivity.isBlank()) return

        // optString returns an empty string, not null, for a missing key, so these fields fall
        // back to prefs only when the file was missing or unreadable as a whole.
        val pendingLottery = probeJson?.optString(KEY_PENDING_LAUNCH_LOTTERY)
            ?: prefs().getString(KEY_PENDING_LAUNCH_LOTTERY, "").orEmpty()
        val pendingStyleId = probeJson?.optString(KEY_PENDING_LAUNCH_STYLE_ID)
            ?: prefs().getString(KEY_PENDING_LAUNCH_STYLE_ID, "").orEmpty()
        val pendingAt = probeJson?.optString(KEY_PENDING_LAUNCH_AT)
            ?: prefs().getString(KEY_PENDING_LAUNCH_AT, "").orEmpty()

        recordAction("launchProbe:staleDetected:$pendingActivity")
        val throwable = IllegalStateException("Launch likely crashed before first screen resume: $pendingActivity")
        val reported = persistHandledThrowable(
            thread = Thread.currentThread(),
            throwable = throwable,
            fatal = false,
            source = "CrashReporter.pendingLaunchProbe",
            extras = mapOf(
                KEY_PENDING_LAUNCH_ACTIVITY to pendingActivity,
                KEY_PENDING_LAUNCH_LOTTERY to pendingLottery,
                KEY_PENDING_LAUNCH_STYLE_ID to pendingStyleId,
                KEY_PENDING_LAUNCH_AT to pendingAt,
                "pending_launch_probe_source" to if (probeJson != null) "file" else "prefs"
            )
        )
        // On success both stores are cleared and the report sent; on failure the launch state is
        // kept so the next init tries again, and the history records the failure.
        if (reported) {
            clearPendingLaunchState(recordReached = false, reachedActivity = "")
            if (uploadSynchronously) {
                uploadPendingCrashSync()
            } else {
                uploadPendingCrashAsync()
            }
        } else {
            recordAction("launchProbe:reportPersistFailed:$pendingActivity")
        }
    }

    /**
     * Replaces any pending non-fatal report, since only one is kept, and uploads in the
     * background.
     */
    fun reportHandledThrowable(
        source: String,
        throwable: Throwable,
        extras: Map<String, String> = emptyMap()
    ) {
        if (!::appContext.isInitialized) return
        val reported = persistHandledThrowable(
            thread = Thread.currentThread(),
            throwable = throwable,
            fatal = false,
            source = source,
            extras = extras
        )
        if (reported) uploadPendingCrashAsync()
    }

    /**
     * Returns false and keeps the file when it already holds a fatal report; pending content that
     * is not JSON counts as non-fatal and is overwritten. Returns true once the internal write
     * succeeds, whether or not the external mirror works.
     */
    private fun persistHandledThrowable(
        thread: Thread,
        throwable: Throwable,
        fatal: Boolean,
        source: String,
        extras: Map<String, String> = emptyMap()
    ): Boolean {
        return try {
            val pending = pendingFile()
            if (pending.exists() && pending.length() > 0L &&
                runCatching { JSONObject(pending.readText(Charsets.UTF_8)).optBoolean("fatal", false) }.getOrDefault(false)
            ) {
                return false
            }
            val payload = buildPayload(thread, throwable, fatal = fatal, source = source, extras = extras).toString()
            pendingFile().writeText(payload, Charsets.UTF_8)
            mirrorTextToExternal(PENDING_FILE_NAME, payload)
            true
        } catch (t: Throwable) {
            Log.e(TAG, "persistHandledThrowable failed", t)
            false
        }
    }

    /**
     * Each callback records an action so the history shows the lifecycle sequence before a crash;
     * create, start and resume also store the current activity used for the payload's "activity"
     * field.
     */
    private fun registerLifecycleCallbacks(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                updateCurrentActivity(activity)
                recordAction("lifecycle:create:${activity.javaClass.simpleName}")
            }

            override fun onActivityStarted(activity: Activity) {
                updateCurrentActivity(activity)
                recordAction("lifecycle:start:${activity.javaClass.simpleName}")
            }

            override fun onActivityResumed(activity: Activity) {
                updateCurrentActivity(activity)
                // Runs before the "screen:" action, so the history shows "launchProbe:reached" and
                // then "screen:".
                clearPendingLaunchIfReached(activity.javaClass.simpleName)
                recordAction("screen:${activity.javaClass.simpleName}")
            }

            override fun onActivityPaused(activity: Activity) {
                recordAction("lifecycle:pause:${activity.javaClass.simpleName}")
            }

            override fun onActivityStopped(activity: Activity) {
                recordAction("lifecycle:stop:${activity.javaClass.simpleName}")
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) {
                recordAction("lifecycle:destroy:${activity.javaClass.simpleName}")
            }
        })
    }

    private fun updateCurrentActivity(activity: Activity) {
        if (!::appContext.isInitialized) return
        prefs().edit().putString(KEY_CURRENT_ACTIVITY, activity.javaClass.simpleName).apply()
    }

    /**
     * Wraps the existing default handler instead of replacing it: the crash is written and an
     * upload is attempted on the crashing thread, then the previous handler runs even if that
     * failed. With no previous handler, nothing runs after the upload.
     */
    private fun ensureCrashHandlerInstalled() {
        if (crashHandlerInstalled) return
        synchronized(this) {
            if (crashHandlerInstalled) return
            val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                try {
                    // Unlike persistHandledThrowable this does no check, so it overwrites any
                    // pending report, including an earlier fatal one not yet sent.
                    persistCrash(thread, throwable)
                    // Synchronous on the crashing thread, bounded by the client timeouts.
                    uploadPendingCrashSync()
                } catch (t: Throwable) {
                    Log.e(TAG, "persistCrash/uploadPendingCrashSync failed", t)
                }

                previousHandler?.uncaughtException(thread, throwable)
            }
            crashHandlerInstalled = true
        }
    }

    private fun persistCrash(thread: Thread, throwable: Throwable) {
        val payload = buildPayload(thread, throwable, fatal = true).toString()
        pendingFile().writeText(payload, Charsets.UTF_8)
        mirrorTextToExternal(PENDING_FILE_NAME, payload)
    }

    /**
     * Each field that calls other code goes through safeString, so one failure yields a marker
     * string instead of losing the report. Extras are merged last into "extra", so a caller key
     * such as "model" overwrites the device value. The fatal flag is what persistHandledThrowable
     * checks.
     */
    private fun buildPayload(
        thread: Thread,
        throwable: Throwable,
        fatal: Boolean,
        source: String = "uncaught",
        extras: Map<String, String> = emptyMap()
    ): JSONObject {
        val endpoint = crashEndpointUrl()
        // Null when StylePrefs throws; last_style is then empty.
        val lastEntry = runCatching { StylePrefs.getLastEntry(appContext) }.getOrNull()
        return JSONObject().apply {
            put("occurred_at", safeString("occurred_at") { isoNow() })
            put("device_code", safeString("device_code") { DeviceUtil.getDeviceCode(appContext) })
            put("device_model", safeString("device_model") { DeviceUtil.getDeviceModel() })
            put("android_version", safeString("android_version") { DeviceUtil.getAndroidVersion() })
            put("app_version", safeString("app_version") { DeviceUtil.getAppVersion(appContext) })
            put("brand", Build.BRAND ?: "")
            put("abi", safeString("abi") { abiSummary() })
            // Simple class name from the last create, start or resume callback, which need not be
            // the activity that threw.
            put("activity", prefs().getString(KEY_CURRENT_ACTIVITY, "").orEmpty())
            put("thread_name", thread.name)
            put("exception_type", throwable.javaClass.name)
            put("message", throwable.message ?: "")
            put("stacktrace", safeString("stacktrace") { stackTraceToString(throwable) })
            put("last_action", prefs().getString(KEY_LAST_ACTION, "").orEmpty())
            put("action_history", prefs().getString(KEY_ACTION_HISTORY, "").orEmpty())
            put("fatal", fatal)
            put("source", source)
            put("build_fingerprint", Build.FINGERPRINT ?: "")
            put("crash_endpoint", endpoint)
            put("connection_mode", safeString("connection_mode") { NetworkEndpointConfig.connectionModeLabel() })
            put("diagnostic_summary", safeString("diagnostic_summary") { NetworkEndpointConfig.diagnosticSummary() })
            put("expected_server_ip", "203.0.113.10")
            put(
                "extra",
                JSONObject().apply {
                    put("manufacturer", Build.MANUFACTURER ?: "")
                    put("model", Build.MODEL ?: "")
                    put("board", Build.BOARD ?: "")
                    put("product", Build.PRODUCT ?: "")
                    put("sdk_int", Build.VERSION.SDK_INT)
                    put("last_entry", lastEntry.orEmpty())
                    put(
                        "last_style",
                        if (lastEntry.isNullOrBlank()) "" else safeString("last_style") { StylePrefs.getStyle(appContext, lastEntry).orEmpty() }
                    )
                    extras.forEach { (key, value) -> put(key, value) }
                }
            )
        }
    }

    /**
     * If getDeviceCode throws a SecurityException, for example, the field becomes
     * "__error__:device_code:SecurityException".
     */
    private fun safeString(fieldName: String, block: () -> String): String {
        return try {
            block()
        } catch (t: Throwable) {
            "__error__:$fieldName:${t.javaClass.simpleName}"
        }
    }

    fun uploadPendingCrashAsync() {
        if (!::appContext.isInitialized) return
        Thread {
            uploadPendingCrashInternal()
        }.apply {
            name = "crash-upload"
            // A daemon thread does not hold up JVM exit while the network call is pending.
            isDaemon = true
        }.start()
    }

    /**
     * Blocks the caller for the whole network call; used from init, the stale-probe reports and
     * the crash handler.
     */
    fun uploadPendingCrashSync() {
        if (!::appContext.isInitialized) return
        uploadPendingCrashInternal()
    }

    /**
     * Posts the file's raw JSON as the body. It counts as sent only on a 2xx status whose body
     * parses as JSON with "success": true; anything else throws, is logged as a warning, and
     * leaves the file for the next attempt.
     */
    private fun uploadPendingCrashInternal() {
        val file = pendingFile()
        if (!file.exists() || file.length() <= 0L) return

        runCatching {
            val payload = file.readText(Charsets.UTF_8)
            val endpoint = crashEndpointUrl()
            val request = Request.Builder()
                .url(endpoint)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), payload))
                .build()
            httpClient.newCall(request).execute().use { response ->
                val body = response.body()?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw IllegalStateException("HTTP ${response.code()}: $body")
                }
                val success = runCatching { JSONObject(body).optBoolean("success", false) }.getOrDefault(false)
                if (!success) {
                    throw IllegalStateException("Upload rejected: $body")
                }
            }
            // Re-read before deleting: if another report replaced the file during the upload, the
            // content differs and it is kept.
            if (file.readText(Charsets.UTF_8) == payload) {
                file.delete()
            }
        }.onFailure {
            Log.w(TAG, "uploadPendingCrash failed: ${it.message}")
        }
    }

    private fun prefs(): SharedPreferences = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    private fun pendingFile(): File = File(appContext.filesDir, PENDING_FILE_NAME)

    private fun launchProbeFile(): File = File(appContext.filesDir, LAUNCH_PROBE_FILE_NAME)

    private fun activityStageProbeFile(): File = File(appContext.filesDir, ACTIVITY_STAGE_PROBE_FILE_NAME)

    /**
     * Writes the same text to each external target; a failure on one target skips those after it
     * but never reaches the caller.
     */
    private fun mirrorTextToExternal(fileName: String, content: String) {
        runCatching {
            val targets = externalMirrorTargets(fileName)
            targets.forEach { target ->
                target.parentFile?.mkdirs()
                target.writeText(content, Charsets.UTF_8)
            }
        }.onFailure {
            Log.w(TAG, "mirrorTextToExternal failed for $fileName: ${it.message}")
        }
    }

    private fun externalMirrorTargets(fileName: String): List<File> {
        // A linked set keeps the app-specific dir first and drops a duplicate File.
        val targets = linkedSetOf<File>()
        appContext.getExternalFilesDir(EXTERNAL_CRASH_DIR_NAME)?.let { baseDir ->
            targets += File(baseDir, fileName)
        }
        publicExternalCrashDir()?.let { baseDir ->
            targets += File(baseDir, fileName)
        }
        return targets.toList()
    }

    /**
     * Null when storage is not mounted or write permission is missing, which leaves only the
     * app-specific copy.
     */
    private fun publicExternalCrashDir(): File? {
        if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) return null
        if (!hasPublicExternalWritePermission()) return null
        return File(Environment.getExternalStorageDirectory(), EXTERNAL_CRASH_DIR_NAME)
    }

    private fun hasPublicExternalWritePermission(): Boolean {
        // Below API 23 there is no runtime permission check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        return appContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Null for a missing, empty or unparseable file; the launch check then falls back to prefs.
     */
    private fun readLaunchProbeFromFile(): JSONObject? {
        val file = launchProbeFile()
        if (!file.exists() || file.length() <= 0L) return null
        return runCatching {
            JSONObject(file.readText(Charsets.UTF_8))
        }.onFailure {
            Log.e(TAG, "read launch probe file failed", it)
        }.getOrNull()
    }

    /**
     * Null for a missing, empty or unparseable file, in which case no stage report is made.
     */
    private fun readActivityStageProbeFromFile(): JSONObject? {
        val file = activityStageProbeFile()
        if (!file.exists() || file.length() <= 0L) return null
        return runCatching {
            JSONObject(file.readText(Charsets.UTF_8))
        }.onFailure {
            Log.e(TAG, "read activity stage probe failed", it)
        }.getOrNull()
    }

    /**
     * Local time with a numeric offset. An offset of -12600000 ms gives 210 minutes, so hours 3
     * and minutes 30, and the suffix "-03:30". The formatter is created per call, so callers on
     * different threads never share one.
     */
    private fun isoNow(): String {
        val now = Date()
        val tz = TimeZone.getDefault()
        val zonedFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
            timeZone = tz
        }
        // Offset at this instant, so daylight saving is included.
        val offsetMillis = tz.getOffset(now.time)
        val sign = if (offsetMillis >= 0) '+' else '-'
        val absoluteOffsetMinutes = abs(offsetMillis) / 60000
        val hours = absoluteOffsetMinutes / 60
        val minutes = absoluteOffsetMinutes % 60
        return String.format(Locale.US, "%s%c%02d:%02d", zonedFormat.format(now), sign, hours, minutes)
    }

    /**
     * Captures the same text printStackTrace prints, including causes.
     */
    private fun stackTraceToString(throwable: Throwable): String {
        val writer = StringWriter()
        val printer = PrintWriter(writer)
        throwable.printStackTrace(printer)
        printer.flush()
        return writer.toString()
    }

    /**
     * Joins SUPPORTED_ABIS, read via reflection, with commas. It falls back to CPU_ABI and
     * CPU_ABI2, dropping blanks, when the field read fails, yields nothing, or the API level is
     * below Lollipop.
     */
    private fun abiSummary(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val supportedAbis = runCatching {
                val field = Build::class.java.getField("SUPPORTED_ABIS")
                val value = field.get(null) as? Array<String>
                value?.filter { it.isNotBlank() }?.joinToString(",")
            }.getOrNull().orEmpty()
            if (supportedAbis.isNotBlank()) {
                return supportedAbis
            }
        }
        @Suppress("DEPRECATION")
        return listOf(Build.CPU_ABI, Build.CPU_ABI2)
            .filter { !it.isNullOrBlank() }
            .joinToString(",")
    }

    private const val KEY_CURRENT_ACTIVITY = "current_activity"
    /**
     * These keys are used in prefs, as JSON field names in the launch probe file, and as extras
     * keys in the launch report.
     */
    private const val KEY_PENDING_LAUNCH_LOTTERY = "pending_launch_lottery"
    private const val KEY_PENDING_LAUNCH_ACTIVITY = "pending_launch_activity"
    private const val KEY_PENDING_LAUNCH_STYLE_ID = "pending_launch_style_id"
    private const val KEY_PENDING_LAUNCH_AT = "pending_launch_at"
    private const val LAUNCH_PROBE_FILE_NAME = "pending_launch_probe.json"
}
