package com.syroro.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.syroro.stubs.AndroidKeyStoreStandIn
import com.syroro.stubs.BackendStandIn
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
        AndroidKeyStoreStandIn.install()
        System.setProperty("syroro.baseUrl", backend.baseUrl)
    }

    @After
    fun closeApp() {
        scenario?.close()
        backend.close()
        System.clearProperty("syroro.demo")
    }

    /** Starts MainActivity anew, as after a restart of the app, and waits for the restore to end. */
    fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Войти", "Главная")
    }

    fun waitFor(vararg texts: String) = compose.waitUntil(10_000) {
        texts.any { compose.onAllNodes(hasText(it, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    fun enterCredentials(login: String, password: String) {
        compose.onNodeWithText("Логин или email").performTextInput(login)
        compose.onNodeWithText("Пароль").performTextInput(password)
        compose.onNodeWithText("Войти").performClick()
    }

    fun signIn(login: String = "alice", password: String = "$login-pass") {
        launch()
        enterCredentials(login, password)
        waitFor("Подтвердить")
        compose.onNodeWithText("Код").performTextInput(backend.lastCode(login)!!)
        compose.onNodeWithText("Подтвердить").performClick()
        // Signed in once the first load of every section has ended and sign-out is enabled.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Выйти") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Opens a section from the bottom bar and waits for [shown] in it. */
    fun open(section: String, shown: String) {
        compose.onNodeWithText(section).performClick()
        waitFor(shown)
    }
}
