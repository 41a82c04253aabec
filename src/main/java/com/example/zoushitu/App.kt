/*
 * Sets up the Android application: MultiDex is installed as the base context attaches, and
 * CrashReporter is initialised in onCreate with a breadcrumb mark at each stage. The lightweight
 * bootstrap calls come before the full init, so even early failures leave a trace. A failing full
 * init is reported as a handled throwable and does not propagate.
 */
package com.example.zoushitu

import android.content.Context
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.example.zoushitu.util.CrashReporter

/**
 * App 入口：配置 MultiDex + 初始化崩溃与异常记录。
 */
class App : MultiDexApplication() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // If MultiDex.install throws, CrashReporter is bootstrapped here, ahead of onCreate, so
        // the exception's class name can still be recorded.
        runCatching { MultiDex.install(this) }
            .onFailure {
                CrashReporter.bootstrapInit(this)
                CrashReporter.bootstrapMark(this, "app:attachBaseContext:multidexFailed:${it.javaClass.simpleName}")
            }
    }

    override fun onCreate() {
        CrashReporter.bootstrapInit(this)
        CrashReporter.bootstrapMark(this, "app:onCreate:enter")
        super.onCreate()
        try {
            CrashReporter.bootstrapMark(this, "app:onCreate:afterSuper")
            CrashReporter.init(this)
            CrashReporter.recordAction("app:onCreate:afterInit")
        } catch (t: Throwable) {
            CrashReporter.reportHandledThrowable(
                "App.onCreate",
                t,
                mapOf("stage" to "application_init")
            )
            CrashReporter.recordAction("app:onCreate:initFailed:${t.javaClass.simpleName}")
        }
    }
}
