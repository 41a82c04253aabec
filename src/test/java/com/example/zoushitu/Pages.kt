package com.example.zoushitu

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.api.LicenseInfo
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.StylePrefs
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Opening a page as a licensed device would, and reading what it shows. */
object Pages {
    /** Tests begin behind the licence check: the device holds an active licence, as after a purchase. */
    fun licensed() = AuthManager.saveLicenseFromTrial(
        RuntimeEnvironment.getApplication(), LicenseInfo("active", "vip", "2099-01-01 00:00:00", 30), "test"
    )

    fun <T : Activity> open(page: Class<T>, waitMillis: Long = 20_000): T {
        licensed()
        val activity = AppRunner.start(page).get()
        AppRunner.idleUntil(waitMillis) { rows(activity) > 0 && texts(activity).isNotEmpty() }
        AppRunner.idle(500)
        return activity
    }

    /** Opens [page] with [config] saved as the display settings of its lottery [key]. */
    fun <T : Activity> open(page: Class<T>, key: String, config: DisplayConfig): T {
        StylePrefs.saveDisplayConfig(RuntimeEnvironment.getApplication(), key, config)
        return open(page)
    }

    /** Row [pos] of the page's chart (negative: from the end) as its shown cell texts, "." for an empty cell. */
    fun row(page: Activity, pos: Int): String {
        val list = page.findViewById<RecyclerView>(R.id.recyclerView)
        val view = list.layoutManager!!.findViewByPosition(if (pos < 0) list.adapter!!.itemCount + pos else pos)!!
        return views(view).filterIsInstance<TextView>().filter { it.isShown }.joinToString(" ") { it.text.toString().ifEmpty { "." } }
    }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun texts(activity: Activity): List<String> =
        views(activity.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    fun rows(activity: Activity): Int =
        views(activity.window.decorView).filterIsInstance<RecyclerView>().sumOf { it.adapter?.itemCount ?: 0 }

    fun picture(activity: Activity) =
        AppRunner.savePicture(activity, File(StubServer.basedir, "target/pages/${activity.javaClass.simpleName}.png"))
}
