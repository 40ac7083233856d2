package com.syroro.app

import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ContentTest : AppTest() {
    @Test
    fun homeShowsTheBannersAndNews() {
        signIn()
        compose.onNodeWithText("X‑VPN Pro со скидкой").assertExists()
        compose.onNodeWithText("Лента с реакциями").assertExists()
    }

    @Test
    fun feedShowsPostsAndANewTrimmedPostOnTop() {
        signIn()
        open("Лента", "Добро пожаловать в ленту SyroRo!")
        compose.onNodeWithText("Что нового?").performTextInput("  Первый пост с телефона  ")
        compose.onNodeWithText("Опубликовать").performClick()
        waitFor("Первый пост с телефона")
        compose.onNodeWithText("Первый пост с телефона").assertExists()
        val top = compose.onNodeWithTag("post-100").getUnclippedBoundsInRoot().top
        assertTrue(top < compose.onNodeWithTag("post-2").getUnclippedBoundsInRoot().top)
    }

    @Test
    fun likeThenLikeAgainTogglesTheCount() {
        signIn()
        open("Лента", "Добро пожаловать в ленту SyroRo!")
        // Limits matches to post-2, because post-1 shows the same like text.
        val inPost = hasAnyAncestor(hasTestTag("post-2"))
        compose.onNode(hasText("Нравится: 0") and inPost).performClick()
        waitFor("✓ Нравится: 1")
        compose.onNode(hasText("✓ Нравится: 1") and inPost).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Нравится: 0") and inPost).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun profileShowsTheUsersData() {
        signIn()
        open("Профиль", "ID: SR-102")
        // These values come from alice's seed data: her public ID is 100 plus her id 2, and she
        // has one friend, admin, and one post.
        listOf("alice", "Друзья: 1 · Посты: 1", "• Значок X‑VPN", "• X‑VPN Pro", "• admin — недавно",
            "Проверяем новую инфраструктуру X‑VPN. Соединение стабильное.").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun openSiteStartsLiveSiteActivity() {
        signIn()
        open("Профиль", "Открыть сайт")
        compose.onNodeWithText("Открыть сайт").performClick()
        scenario!!.onActivity {
            // Robolectric records the started intent instead of running LiveSiteActivity, so only
            // its target class is checked.
            assertEquals(LiveSiteActivity::class.java.name, shadowOf(it).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun marketShowsTheProducts() {
        signIn()
        open("Маркет", "X‑VPN Pro")
        compose.onNodeWithText("VPN · 90 ₽ · Популярный").assertExists()
        compose.onNodeWithText("Фон профиля · 30 ₽").assertExists()
    }

    @Test
    fun vpnShowsStatusAndUsage() {
        signIn()
        open("VPN", "Статус: active")
        compose.onNodeWithText("Тариф: Pro").assertExists()
        // 1.5 and 50.0 are alice's used and limit bytes divided by 1024³.
        compose.onNodeWithText("Трафик: 1.5 из 50.0 ГБ").assertExists()
    }

    @Test
    fun aSectionIsOfflineWhileTheBackendIsDownAndRetryBringsItBack() {
        signIn("admin")
        open("Профиль", "Админ-панель")
        // The profile has already loaded, so only the panel request meets the stopped server;
        // start then reopens the same port with its state kept.
        backend.stop()
        compose.onNodeWithText("Админ-панель").performClick()
        waitFor("Нет подключения к сети")
        backend.start()
        compose.onNodeWithText("Повторить").performClick()
        waitFor("Покупки на проверке")
    }

    @Test
    fun theDemoSettingShowsTheDemoFeedAndTakesAPost() {
        System.setProperty("syroro.demo", "true")
        signIn()
        compose.onNodeWithText("Крупное обновление сайта уже здесь!").assertExists()
        open("Лента", "Нативное приложение X‑Vare уже собирается на Kotlin и Compose.")
        compose.onNodeWithText("Что нового?").performTextInput("Пост в демо")
        compose.onNodeWithText("Опубликовать").performClick()
        waitFor("Пост в демо")
        compose.onNodeWithTag("post-4").assertExists()
    }
}
