package com.example.zoushitu

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric (README: ./start.sh). Without -Dstart.page it runs the
 * manifest's launcher, LoadingActivity, and follows every activity started from there; with
 * -Dstart.page=DltActivity (a class under com.example.zoushitu.activity) it opens that page
 * directly. Pictures of each screen go to target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val page = System.getProperty("start.page").orEmpty()
        // A page lies behind the licence check: started directly, the device holds a licence.
        if (page.isNotBlank()) Pages.licensed()
        @Suppress("UNCHECKED_CAST")
        val first = if (page.isBlank()) LoadingActivity::class.java
        else Class.forName("com.example.zoushitu.activity.$page") as Class<out Activity>
        val seconds = System.getProperty("start.seconds")?.toLongOrNull() ?: 12
        val reached = AppRunner.follow(first, 5, seconds * 1000, File(StubServer.basedir, "target/start"))
        println("START: screens reached: " + reached.joinToString(" -> ") { it.javaClass.simpleName })
    }
}
