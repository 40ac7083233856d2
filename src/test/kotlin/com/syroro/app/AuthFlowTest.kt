package com.syroro.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class AuthFlowTest : AppTest() {
    @Test
    fun startsOnSignInWithoutSavedSession() {
        launch()
        compose.onNodeWithText("Вход в SyroRo").assertExists()
    }

    @Test
    fun wrongPasswordIsRefusedAndTheRightOneAsksForTheMailedCode() {
        launch()
        enterCredentials("alice", "wrong-pass")
        waitFor("Неверный логин или пароль")
        compose.onNodeWithText("Пароль").performTextClearance()
        compose.onNodeWithText("Пароль").performTextInput("alice-pass")
        compose.onNodeWithText("Войти").performClick()
        waitFor("Введите код из письма")
    }

    @Test
    fun wrongCodeIsRefusedAndBackReturnsToSignIn() {
        launch()
        enterCredentials("admin@syroro.test", "admin-pass")
        waitFor("Введите код из приложения-аутентификатора")
        compose.onNodeWithText("Код").performTextInput(if (backend.lastCode("admin") == "000000") "111111" else "000000")
        compose.onNodeWithText("Подтвердить").performClick()
        waitFor("Неверный код подтверждения")
        compose.onNodeWithText("Назад ко входу").performClick()
        waitFor("Вход в SyroRo")
    }

    @Test
    fun theRightCodeSignsIn() {
        signIn()
        compose.onNodeWithText("Выйти").assertExists()
    }

    @Test
    fun restartWithTheSavedRefreshTokenSignsInAgain() {
        signIn()
        // The refresh token kept from the first sign-in must take the new activity straight past
        // the sign-in screen.
        launch()
        compose.onNodeWithText("Вход в SyroRo").assertDoesNotExist()
        compose.onNodeWithText("Выйти").assertExists()
    }

    @Test
    fun signOutForgetsTheSession() {
        signIn()
        compose.onNodeWithText("Выйти").performClick()
        waitFor("Вход в SyroRo")
        launch()
        compose.onNodeWithText("Вход в SyroRo").assertExists()
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedAndARejectedRefreshEndsTheSession() {
        signIn()
        open("Лента", "Что нового?")
        // Sixteen minutes ahead is past the 15-minute access lifetime but inside the 30-day
        // refresh lifetime, so the post succeeds only after a refresh.
        backend.clock = { System.currentTimeMillis() + 16 * 60_000L }
        post("После обновления токена")
        waitFor("После обновления токена")

        // Thirty-one days ahead also outlives the refresh token issued at +16 minutes, which
        // expires at +30 days 16 minutes; the refresh is refused, and the next launch must find no
        // session.
        backend.clock = { System.currentTimeMillis() + 31L * 24 * 60 * 60_000 }
        post("Без сессии")
        waitFor("Требуется вход")
        launch()
        compose.onNodeWithText("Вход в SyroRo").assertExists()
    }

    private fun post(text: String) {
        compose.onNodeWithText("Что нового?").performTextInput(text)
        compose.onNodeWithText("Опубликовать").performClick()
    }
}
