package com.syroro.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.syroro.app.data.AppContainer
import com.syroro.app.domain.LoadState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class AdminTest : AppTest() {
    private fun openAdmin() {
        signIn("admin")
        open("Профиль", "Админ-панель")
        compose.onNodeWithText("Админ-панель").performClick()
        waitFor("Покупки на проверке")
    }

    /** Clicks [action] on the record that shows [record], then waits until a record shows [shown]. */
    private fun act(record: String, action: String, shown: SemanticsMatcher) {
        compose.onNode(hasText(action) and hasAnyAncestor(hasText(record))).performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(shown).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun stat(title: String, count: String) = hasText(title) and hasText(count)

    @Test
    fun listsUsersPurchasesProductsAndTheDashboardCounts() {
        openAdmin()
        compose.onNode(stat("Пользователи", "3")).assertExists()
        compose.onNode(stat("Покупки на проверке", "2")).assertExists()
        listOf("bob@syroro.test", "X‑VPN Standard · pending", "background · 30 ₽").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun banThenUnbanAUser() {
        openAdmin()
        act("bob@syroro.test", "Заблокировать", stat("Заблокированы", "1"))
        compose.onNodeWithText("bob (заблокирован)").assertExists()
        act("bob@syroro.test", "Разблокировать", stat("Заблокированы", "0"))
        compose.onNodeWithText("bob (заблокирован)").assertDoesNotExist()
    }

    @Test
    fun approveOnePurchaseAndRejectAnother() {
        openAdmin()
        act("X‑VPN Pro · pending", "Одобрить", hasText("X‑VPN Pro · approved"))
        act("X‑VPN Standard · pending", "Отклонить", hasText("X‑VPN Standard · rejected"))
        compose.onNode(stat("Покупки на проверке", "0")).assertExists()
    }

    @Test
    fun createUpdateAndDeleteAProductAndTheMarketFollows() {
        openAdmin()
        compose.onNodeWithText("Добавить товар").performScrollTo().performClick()
        waitFor("Новый товар")
        act("Новый товар", "Изменить", hasText("Обновлённый товар"))
        act("X‑VPN Standard", "Удалить", stat("Товары", "3"))
        compose.onNodeWithText("X‑VPN Standard").assertDoesNotExist()
        launch()
        open("Маркет", "Обновлённый товар")
        compose.onNodeWithText("X‑VPN Standard").assertDoesNotExist()
    }

    @Test
    fun aNonAdminSeesNoAdminEntryAndTheStandInRefusesItsAdminCalls() = runBlocking {
        signIn()
        open("Профиль", "ID: SR-102")
        compose.onNodeWithText("Админ-панель").assertDoesNotExist()
        // The calls the admin screen makes, with the saved session of this non-admin.
        val container = AppContainer(ApplicationProvider.getApplicationContext())
        container.authRepository.restore()
        container.repository.loadAdmin()
        assertEquals(LoadState.Error("Недостаточно прав"), container.repository.admin.value)
    }
}
