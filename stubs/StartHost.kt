package com.syroro.stubs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.syroro.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command's host (`mvn -q test -Dtest=StartHost`): Robolectric stands in for the device.
 * Starts the backend stand-in, points the app at it through `syroro.baseUrl`, launches the real
 * MainActivity and prints what its first screen shows. With `-Dsyroro.login=… -Dsyroro.password=…`
 * it first signs in through the screens; `-Dsyroro.demo=true` passes on to the app.
 */
@RunWith(RobolectricTestRunner::class)
class StartHost {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        BackendStandIn().use { backend ->
            System.setProperty("syroro.baseUrl", backend.baseUrl)
            println("Стенд бэкенда: ${backend.baseUrl}")
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.waitUntil(10_000) { screenLines(compose).none { it.startsWith("Восстанавливаем") } }
                System.getProperty("syroro.login")?.let { signIn(compose, backend, it, System.getProperty("syroro.password").orEmpty()) }
                println(screenLines(compose).joinToString("\n", "---- MainActivity ----\n", "\n----"))
            }
        }
    }
}

fun enterCredentials(compose: ComposeTestRule, login: String, password: String) {
    compose.onNodeWithText("Логин или email").performTextInput(login)
    compose.onNodeWithText("Пароль").performTextInput(password)
    compose.onNodeWithText("Войти").performClick()
}

/** Signs in as a person does, reading the one-time code from the stand-in's outbox. */
fun signIn(compose: ComposeTestRule, backend: BackendStandIn, login: String, password: String) {
    enterCredentials(compose, login, password)
    compose.waitUntil(10_000) { compose.onAllNodes(hasText("Подтвердить")).fetchSemanticsNodes().isNotEmpty() }
    compose.onNodeWithText("Код").performTextInput(backend.lastCode(login)!!)
    compose.onNodeWithText("Подтвердить").performClick()
    // Signed in once the first load of every section has ended and sign-out is enabled.
    compose.waitUntil(10_000) { compose.onAllNodes(hasText("Выйти") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
}

/** The texts of the screen, in order; buttons in brackets, fields as `label: [value]`. */
fun screenLines(compose: ComposeTestRule): List<String> {
    fun lines(node: SemanticsNode): List<String> {
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }.orEmpty()
        val field = node.config.getOrNull(SemanticsProperties.EditableText)
        val own = when {
            field != null -> listOf("$text: [$field]")
            text.isEmpty() -> emptyList()
            SemanticsActions.OnClick in node.config -> listOf("[$text]")
            else -> listOf(text)
        }
        return own + node.children.flatMap(::lines)
    }
    return lines(compose.onRoot().fetchSemanticsNode())
}
