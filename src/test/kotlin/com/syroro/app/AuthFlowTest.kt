package com.syroro.app

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class AuthFlowTest : AppTest() {
    @Test
    fun startsOnSignInWithoutSavedSession() {
        launch()
        compose.onNodeWithText("Вход в SyroRo").assertExists()
        compose.onNodeWithText("Войти").assertExists()
    }

    @Test
    fun signsInWithTheMailedCode() {
        signIn()
        compose.onNodeWithText("Лента с реакциями").assertExists()
    }
}
