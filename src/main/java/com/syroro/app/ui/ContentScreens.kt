package com.syroro.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syroro.app.SyroroViewModel
import com.syroro.app.domain.FeedPost
import com.syroro.app.domain.ProductKind
import com.syroro.app.domain.Reaction

@Composable
internal fun HomeScreen(viewModel: SyroroViewModel) {
    val news by viewModel.news.collectAsState()
    Section(news, viewModel::retryHome) { items ->
        if (items.isEmpty()) Text("Новостей пока нет")
        items.forEach { ItemCard(it.title, it.description, it.date) }
    }
}

@Composable
internal fun FeedScreen(viewModel: SyroroViewModel) {
    val posts by viewModel.posts.collectAsState()
    var text by rememberSaveable { mutableStateOf("") }
    Section(posts, viewModel::retryFeed) { list ->
        OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text("Что нового?") })
        Button({ viewModel.createPost(text); text = "" }, enabled = text.isNotBlank()) { Text("Опубликовать") }
        if (list.isEmpty()) Text("Постов пока нет")
        list.forEach { PostCard(it, viewModel::react) }
    }
}

/** A post; without [onReact] (the profile wall) the counts are shown but not buttons. */
@Composable
private fun PostCard(post: FeedPost, onReact: ((Long, Reaction) -> Unit)?) {
    Card(Modifier.fillMaxWidth().testTag("post-${post.id}")) {
        Column(Modifier.padding(12.dp), Arrangement.spacedBy(4.dp)) {
            Text("${post.author} · ${post.authorPublicId}", fontWeight = FontWeight.Bold)
            Text(post.timestamp, style = MaterialTheme.typography.labelSmall)
            Text(post.text)
            val like = (if (post.myReaction == Reaction.LIKE) "✓ " else "") + "Нравится: ${post.likes}"
            val dislike = (if (post.myReaction == Reaction.DISLIKE) "✓ " else "") + "Не нравится: ${post.dislikes}"
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (onReact == null) {
                    Text("$like · $dislike")
                } else {
                    TextButton({ onReact(post.id, Reaction.LIKE) }) { Text(like) }
                    TextButton({ onReact(post.id, Reaction.DISLIKE) }) { Text(dislike) }
                }
                Text(" Комментарии: ${post.comments}")
            }
        }
    }
}

@Composable
internal fun ProfileScreen(viewModel: SyroroViewModel, onOpenSite: () -> Unit, onOpenAdmin: () -> Unit) {
    val profile by viewModel.profile.collectAsState()
    Section(profile, viewModel::retryProfile) { user ->
        Text(user.username + if (user.isVerified) " ✓ подтверждён" else "", style = MaterialTheme.typography.headlineSmall)
        Text("ID: ${user.publicId}")
        Text("Друзья: ${user.friends} · Посты: ${user.posts}")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onOpenSite) { Text("Открыть сайт") }
            if (user.isAdmin) OutlinedButton(onOpenAdmin) { Text("Админ-панель") }
        }
        Listing("Инвентарь", user.inventory)
        Listing("Покупки", user.purchases)
        Listing("Список друзей", user.friendItems.map { "${it.username} — ${it.lastActivity.ifBlank { "нет данных" }}" })
        Heading("Стена")
        user.wallPosts.forEach { PostCard(it, null) }
    }
}

@Composable
internal fun MarketScreen(viewModel: SyroroViewModel) {
    val products by viewModel.products.collectAsState()
    Section(products, viewModel::retryProducts) { list ->
        if (list.isEmpty()) Text("Товаров пока нет")
        list.forEach { product ->
            val kind = when (product.kind) {
                ProductKind.VPN -> "VPN"
                ProductKind.BACKGROUND -> "Фон профиля"
                ProductKind.SERVICE -> "Услуга"
            }
            val price = product.priceRub?.let { "$it ₽" } ?: "Цена по запросу"
            ItemCard(product.name, product.description, "$kind · $price" + (product.badge?.let { " · $it" } ?: ""))
        }
    }
}

@Composable
internal fun VpnScreen(viewModel: SyroroViewModel) {
    val vpn by viewModel.vpn.collectAsState()
    Section(vpn, viewModel::retryVpn) { state ->
        Text("Статус: ${state.connectionStatus}")
        Text("Тариф: ${state.activePlanName ?: "нет"}")
        val used = "%.1f".format(state.usedGigabytes)
        Text("Трафик: " + (state.limitGigabytes?.let { "$used из ${"%.1f".format(it)} ГБ" } ?: "$used ГБ, без лимита"))
        state.plans.forEach { plan ->
            ItemCard(
                plan.name + if (plan.highlighted) " · Рекомендуем" else "",
                (listOf(plan.servers) + plan.features).joinToString("\n"),
                "${plan.priceRub} ₽",
            )
        }
    }
}

@Composable
internal fun ItemCard(title: String, body: String, footer: String, actions: @Composable () -> Unit = {}) {
    // Read as one item; its buttons stay separate.
    Card(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}) {
        Column(Modifier.padding(12.dp), Arrangement.spacedBy(4.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            if (body.isNotBlank()) Text(body)
            if (footer.isNotBlank()) Text(footer, style = MaterialTheme.typography.labelSmall)
            Row { actions() }
        }
    }
}

@Composable
internal fun Heading(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun Listing(title: String, lines: List<String>) {
    Heading(title)
    if (lines.isEmpty()) Text("Пусто")
    lines.forEach { Text("• $it") }
}
