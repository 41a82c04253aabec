package com.example.zoushitu

import java.io.File
import java.nio.file.Files

/**
 * Runs stubs/server.py (the stand-in for the app's API and the sports gateway) on a free port of
 * this machine and points the app at it through the zoushitu.api.url / zoushitu.gateway.url settings.
 */
class StubServer(dataDir: File = File(basedir, "stubs/data")) : AutoCloseable {
    val stateDir: File = Files.createTempDirectory("stub-state").toFile()
    private val process: Process = ProcessBuilder(
        "python3", File(basedir, "stubs/server.py").path, "--port", "0",
        "--data", dataDir.path, "--state", stateDir.path, "--poll-hold", "2"
    ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val url: String

    init {
        val line = process.inputStream.bufferedReader().readLine() ?: error("stand-in server did not start")
        url = "http://127.0.0.1:${line.removePrefix("LISTENING ").trim()}/"
        System.setProperty("zoushitu.api.url", url)
        System.setProperty("zoushitu.gateway.url", url)
    }

    override fun close() {
        process.destroy()
        System.clearProperty("zoushitu.api.url")
        System.clearProperty("zoushitu.gateway.url")
    }

    companion object {
        val basedir = File(System.getProperty("project.basedir") ?: ".")
    }
}
