/*
 * Base for the Robolectric UI tests. Each test instance owns a fresh in-memory backend on a
 * loopback port and publishes its URL in the syroro.baseUrl property before any activity starts.
 * MainActivity is then driven through the Compose rule, and subclasses begin with launch or
 * signIn, waiting on visible text.
 */
package com.syroro.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.syroro.stubs.AndroidKeyStoreStandIn
import com.syroro.stubs.BackendStandIn
import com.syroro.stubs.enterCredentials
import com.syroro.stubs.signIn
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs the app as a person uses it: the backend stand-in, then the real MainActivity pointed at it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    val backend = BackendStandIn(File.createTempFile("outbox", ".txt"))
    var scenario: ActivityScenario<MainActivity>? = null

    init {
        // Must run before any launch so a provider named AndroidKeyStore exists; a second install
        // is a no-op.
        AndroidKeyStoreStandIn.install()
        System.setProperty("syroro.baseUrl", backend.baseUrl)
    }

    @After
    fun closeApp() {
        scenario?.close()
        backend.close()
        // Single tests set the demo flag, and clearing it here stops it from carrying into the
        // next test in the same JVM.
        System.clearProperty("syroro.demo")
    }

    /** Starts MainActivity anew, as after a restart of the app, and waits for the restore to end. */
    fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Either text ends the wait: the sign-in screen when no session is restored, home when one
        // is.
        waitFor("Войти", "Главная")
    }

    fun waitFor(vararg texts: String) = compose.waitUntil(10_000) {
        texts.any { compose.onAllNodes(hasText(it, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    fun enterCredentials(login: String, password: String) = enterCredentials(compose, login, password)

    fun signIn(login: String = "alice", password: String = "$login-pass") {
        launch()
        signIn(compose, backend, login, password)
    }

    /** Opens a section from the bottom bar and waits for [shown] in it. */
    fun open(section: String, shown: String) {
        compose.onNodeWithText(section).performClick()
        waitFor(shown)
    }
}
