package com.syroro.stubs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import com.syroro.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command's host (`mvn -q test -Dtest=StartHost`): Robolectric stands in for the device.
 * Starts the backend stand-in, points the app at it through `syroro.baseUrl`, launches the real
 * MainActivity and prints what its first screen shows. `-Dsyroro.demo=true` passes on to the app.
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
                println(screenLines(compose).joinToString("\n", "---- MainActivity ----\n", "\n----"))
            }
        }
    }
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
