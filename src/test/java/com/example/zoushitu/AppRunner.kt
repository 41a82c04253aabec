package com.example.zoushitu

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Hosts the app under Robolectric as Android would: starts an activity, runs the main looper in
 * step with real time (network answers arrive on real threads), follows each activity it starts,
 * and saves a picture of every screen reached.
 */
object AppRunner {

    /** Runs the main looper for [millis] of real time. */
    fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /** Runs the main looper until [done] holds, for [maxMillis] of real time at most. */
    fun idleUntil(maxMillis: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + maxMillis
        while (!done() && System.currentTimeMillis() < end) idle(50)
        return done()
    }

    fun <T : Activity> start(intent: Intent, type: Class<T>): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup()

    fun <T : Activity> start(type: Class<T>): ActivityController<T> =
        start(Intent(org.robolectric.RuntimeEnvironment.getApplication(), type), type)

    /** The next activity the app started, if any. */
    fun nextStarted(from: Activity): Intent? = shadowOf(from).nextStartedActivity
        ?: shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Draws the activity's window and any dialog showing over it into [file]. */
    fun savePicture(activity: Activity, file: File) {
        val views = mutableListOf<View>(activity.window.decorView)
        ShadowDialog.getShownDialogs().filterIsInstance<Dialog>().filter { it.isShowing }
            .forEach { views += it.window!!.decorView }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        views.forEach { it.draw(canvas) }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Starts [first], then each activity that the current one starts, up to [maxScreens]; waits
     * [millisPerScreen] on each and saves its picture under [pictures] (when given).
     */
    fun follow(first: Class<out Activity>, maxScreens: Int, millisPerScreen: Long, pictures: File?): List<Activity> {
        val reached = mutableListOf<Activity>()
        var intent: Intent? = Intent(org.robolectric.RuntimeEnvironment.getApplication(), first)
        while (intent != null && reached.size < maxScreens) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = start(intent, type).get()
            reached += activity
            idle(millisPerScreen)
            pictures?.let { savePicture(activity, File(it, "%02d-%s.png".format(reached.size, type.simpleName))) }
            intent = nextStarted(activity)
        }
        return reached
    }
}
