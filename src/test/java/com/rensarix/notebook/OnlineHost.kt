package com.rensarix.notebook

import com.rensarix.notebook.server.NotebookServer
import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import java.io.File
import java.nio.file.Files

/**
 * Surefire starts this listener (pom.xml) before any test: unless notebook.server is given, it runs
 * the stand-in server on a loopback port with a fresh data folder and points the app's setting
 * (Res.MAIN) at it; notebook.server.data names the data folder (outbox.txt, backup/, profile/).
 */
class OnlineHost : RunListener() {
    override fun testRunStarted(description: Description?) {
        // When notebook.server is given, nothing is started here, and notebook.server.data must be
        // given too, or serverData() fails on a null path.
        if (System.getProperty("notebook.server") != null) return
        // The folder sits under target, and each run gets a freshly named one, so no accounts or
        // mail carry over between runs.
        val data = Files.createTempDirectory(File("target").toPath(), "notebook-server").toFile()
        // Port 0 lets the system pick a free port, which url() then reports.
        val server = NotebookServer(0, data)
        System.setProperty("notebook.server", server.url())
        System.setProperty("notebook.server.data", data.path)
        println("Notebook server stand-in at ${server.url()}, data in $data")
    }
}

/** The stand-in's data folder. */
fun serverData() = File(System.getProperty("notebook.server.data"))

/** Runs the main looper until [done] holds (Volley answers there), for at most ten seconds. */
fun awaitMain(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // idle() runs the main looper's queued work, and the sleep gives the request threads time
        // to answer.
        idle()
        if (done()) return
        // The deadline is checked after done(), so a condition that holds at the last moment still
        // passes.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}
