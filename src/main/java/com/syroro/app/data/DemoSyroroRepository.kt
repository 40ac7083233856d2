/*
 * Serves the whole repository facade from fixed in-memory sample data, so screens can run without
 * a backend. Every exposed flow starts in LoadState.Ready, and the load, refresh and admin calls
 * return at once without touching any state. Only the feed changes: createPost and react rewrite
 * the private _posts list and then republish it through postsState, which is what posts exposes.
 * News, profile, products, VPN and admin flows are each seeded once from their private values and
 * never receive a new value.
 */
package com.syroro.app.data

import com.syroro.app.domain.AdminState
import com.syroro.app.domain.FeedPost
import com.syroro.app.domain.LoadState
import com.syroro.app.domain.NewsItem
import com.syroro.app.domain.Product
import com.syroro.app.domain.ProductKind
import com.syroro.app.domain.Reaction
import com.syroro.app.domain.UserProfile
import com.syroro.app.domain.VpnPlan
import com.syroro.app.domain.VpnState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DemoSyroroRepository : SyroroRepository {

    private val _news = MutableStateFlow(
        listOf(
            NewsItem(1, "Крупное обновление сайта уже здесь!", "Новая лента, чаты и X‑Creator доступны в экосистеме.", "21 июля"),
            NewsItem(2, "X‑CS: следующий шаг шифрования", "Готовим разделение протоколов и новые инструменты безопасности.", "18 июля")
        )
    )
    /**
     * Wraps a separate flow that holds only the list read from _news at construction time, so
     * assigning _news later would not change what collectors of news see.
     */
    override val news: StateFlow<LoadState<List<NewsItem>>> = MutableStateFlow<LoadState<List<NewsItem>>>(LoadState.Ready(_news.value)).asStateFlow()

    private val _posts = MutableStateFlow(
        listOf(
            FeedPost(1, "demo_user", "DEV_02", "Нативное приложение X‑Vare уже собирается на Kotlin и Compose.", "сейчас", 24, 0, 7),
            FeedPost(2, "sample_dev", "DEV_01", "Проверяем новую инфраструктуру X‑VPN. Соединение стабильное.", "18 мин.", 18, 1, 4),
            FeedPost(3, "test_member", "100200300", "Минимализм, приватность и контроль над своими данными.", "1 ч.", 31, 2, 9)
        )
    )
    /**
     * Holds the published feed state; createPost and react assign it after updating _posts, and it
     * is the only public-facing flow in this class that ever gets a new value.
     */
    private val postsState = MutableStateFlow<LoadState<List<FeedPost>>>(LoadState.Ready(_posts.value))
    override val posts: StateFlow<LoadState<List<FeedPost>>> = postsState.asStateFlow()

    private val _profile = MutableStateFlow(
        UserProfile("demo_user", "DEV_02", 1, 2, true, listOf("X‑Vare", "Сакура днём", "Кибер-город"), listOf("X‑VPN Ultra · демо"))
    )
    /**
     * Like news, profile is a one-time snapshot of _profile; createPost still reads author fields
     * from _profile directly.
     */
    override val profile: StateFlow<LoadState<UserProfile>> = MutableStateFlow<LoadState<UserProfile>>(LoadState.Ready(_profile.value)).asStateFlow()

    private val _products = MutableStateFlow(
        listOf(
            Product(1, "X‑VPN Standard", "Быстрый VPN для повседневных задач.", 80, ProductKind.VPN),
            Product(2, "X‑VPN Pro", "Больше серверов и приоритетный трафик.", 90, ProductKind.VPN, "Популярный"),
            Product(3, "X‑VPN Ultra", "Максимум серверов и возможностей.", 100, ProductKind.VPN, "Максимум"),
            Product(4, "Сакура днём", "Фон для шапки профиля.", 30, ProductKind.BACKGROUND),
            Product(5, "Кибер-город", "Неоновый фон профиля.", 30, ProductKind.BACKGROUND),
            Product(6, "Разработка приложения", "Индивидуальная Enterprise-заявка.", null, ProductKind.SERVICE)
        )
    )
    override val products: StateFlow<LoadState<List<Product>>> = MutableStateFlow<LoadState<List<Product>>>(LoadState.Ready(_products.value)).asStateFlow()

    private val _vpn = MutableStateFlow(
        VpnState(
            usedGigabytes = 0.0f,
            activePlanName = null,
            connectionStatus = "Нет активного подключения",
            limitGigabytes = null,
            plans = listOf(
                VpnPlan("Standard", 80, "Финляндия ×1 · Германия ×2 · Россия ×2", listOf("VLESS + REALITY", "Без логов")),
                VpnPlan("Pro", 90, "Финляндия ×2 · Германия ×3 · Россия ×3", listOf("Приоритетный трафик", "Больше локаций"), highlighted = true),
                VpnPlan("Ultra", 100, "Финляндия ×3 · Германия ×4 · Россия ×4", listOf("Максимальный приоритет", "Все серверы"))
            )
        )
    )
    override val vpn: StateFlow<LoadState<VpnState>> = MutableStateFlow<LoadState<VpnState>>(LoadState.Ready(_vpn.value)).asStateFlow()

    /**
     * Admin data is a default-constructed AdminState, and adminMutation does nothing to it.
     */
    override val admin: StateFlow<LoadState<AdminState>> = MutableStateFlow<LoadState<AdminState>>(LoadState.Ready(AdminState())).asStateFlow()

    /**
     * Every flow is Ready from construction, so these loads have nothing to fetch and return Unit
     * immediately.
     */
    override suspend fun loadHome() = Unit
    override suspend fun loadFeed() = Unit
    override suspend fun loadProfile() = Unit
    override suspend fun loadProducts() = Unit
    override suspend fun loadVpn() = Unit
    override suspend fun loadAdmin() = Unit
    /**
     * Accepts any section, id and action and ignores them, so admin actions have no effect here.
     */
    override suspend fun adminMutation(section: String, id: String, action: String) = Unit

    override suspend fun createPost(text: String) {
        val clean = text.trim()
        // Blank or whitespace-only text is dropped silently: no post is added and posts is not
        // re-emitted.
        if (clean.isEmpty()) return
        // The next id is one past the largest existing id: with the seeded ids 1 to 3, the first
        // new post gets 4, and an empty list gives 1.
        val nextId = (_posts.value.maxOfOrNull { it.id } ?: 0L) + 1
        // The new post goes at the front, so the newest post comes first; the name and public id
        // come from the seeded profile (demo_user, DEV_02), the time label is "сейчас" and the
        // three numeric fields are 0.
        _posts.value = listOf(
            FeedPost(
                nextId,
                _profile.value.username,
                _profile.value.publicId,
                clean,
                "сейчас",
                0,
                0,
                0
            )
        ) + _posts.value
        // Must follow the assignment above because it republishes _posts.value; collectors of
        // posts see the new post only through this line.
        postsState.value = LoadState.Ready(_posts.value)
    }

    override suspend fun react(postId: Long, reaction: Reaction) {
        // Rebuilds the list, replacing only the post whose id matches; an unknown id leaves every
        // post as it was, though the list is still republished below.
        _posts.value = _posts.value.map { post ->
            if (post.id != postId) post else {
                val old = post.myReaction
                // Choosing the same reaction again removes it
                val new = if (old == reaction) null else reaction
                post.copy(
                    likes = (post.likes - (if (old == Reaction.LIKE) 1 else 0) + (if (new == Reaction.LIKE) 1 else 0)).coerceAtLeast(0),
                    dislikes = (post.dislikes - (if (old == Reaction.DISLIKE) 1 else 0) + (if (new == Reaction.DISLIKE) 1 else 0)).coerceAtLeast(0),
                    myReaction = new
                )
            }
        }
        // Republishes the updated list in the same way as createPost.
        postsState.value = LoadState.Ready(_posts.value)
    }

    override suspend fun refreshAll() = Unit
}
