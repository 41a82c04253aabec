package com.example.zoushitu

import java.io.File
import java.nio.file.Files

/**
 * Runs stubs/server.py (the stand-in for the app's API and the sports gateway) on a free port of
 * this machine and points the app at it through the zoushitu.api.url / zoushitu.gateway.url settings.
 */
class StubServer(dataDir: File = File(basedir, "stubs/data"), vararg options: String) : AutoCloseable {
    val stateDir: File = Files.createTempDirectory("stub-state").toFile()
    private val process: Process = ProcessBuilder(
        "python3", File(basedir, "stubs/server.py").path, "--port", "0",
        "--data", dataDir.path, "--state", stateDir.path, "--poll-hold", "2", *options
    ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val url: String

    init {
        val line = process.inputStream.bufferedReader().readLine() ?: error("stand-in server did not start")
        url = "http://127.0.0.1:${line.removePrefix("LISTENING ").trim()}/"
        pointAt(url)
    }

    /** The phone side of a config session: submits the user's choice for [sessionId]. */
    fun submitConfig(sessionId: String, vararg fields: Pair<String, String>) {
        val body = (listOf("session_id" to sessionId) + fields).joinToString("&") { (k, v) -> "$k=$v" }
        val connection = java.net.URL(url + "config").openConnection() as java.net.HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        check(connection.responseCode == 200) { "config not taken: ${connection.errorStream?.reader()?.readText()}" }
    }

    override fun close() {
        process.destroy()
        pointAt(NO_SERVER)
    }

    companion object {
        val basedir = File(System.getProperty("project.basedir") ?: ".")

        /** A port of this machine where no server listens: where the tests point the app by default (pom.xml). */
        const val NO_SERVER = "http://127.0.0.1:9/"

        private fun pointAt(url: String) {
            System.setProperty("zoushitu.api.url", url)
            System.setProperty("zoushitu.gateway.url", url)
            // The app builds its Retrofit services once per init; a new address needs a new one.
            com.example.zoushitu.api.LotteryApi.init("stub")
        }

        /** Runs [block] with the app pointed at [NO_SERVER]. */
        fun <T> withoutServer(block: () -> T): T {
            pointAt(NO_SERVER)
            return block()
        }
    }
}
