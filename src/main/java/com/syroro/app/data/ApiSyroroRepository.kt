/*
 * Loads content, profile, shop, VPN and admin data through NetworkClient and publishes each result
 * as a LoadState in its own StateFlow. Every load passes through the shared load helper, which
 * sets Loading, runs the request chain and stores Ready, Offline or Error. Write operations such
 * as posting, reacting and admin changes send a request, let failures propagate to the caller, and
 * then reload the affected flow. Observers read only the read-only StateFlow views.
 */
package com.syroro.app.data

import com.syroro.app.data.remote.AdminMutationRequest
import com.syroro.app.data.remote.CreatePostRequest
import com.syroro.app.data.remote.NetworkClient
import com.syroro.app.data.remote.PurchaseResolutionRequest
import com.syroro.app.data.remote.ReactionRequest
import com.syroro.app.data.remote.UserBanRequest
import com.syroro.app.data.remote.bodyOrThrow
import com.syroro.app.data.remote.toAdminRecords
import com.syroro.app.data.remote.toFeed
import com.syroro.app.data.remote.toNews
import com.syroro.app.data.remote.toProducts
import com.syroro.app.data.remote.toProfile
import com.syroro.app.data.remote.toPurchaseNames
import com.syroro.app.data.remote.toVpn
import com.syroro.app.data.remote.userMessage
import com.syroro.app.domain.AdminState
import com.syroro.app.domain.FeedPost
import com.syroro.app.domain.LoadState
import com.syroro.app.domain.NewsItem
import com.syroro.app.domain.Product
import com.syroro.app.domain.Reaction
import com.syroro.app.domain.UserProfile
import com.syroro.app.domain.VpnState

import java.io.IOException
import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ApiSyroroRepository(private val network: NetworkClient) : SyroroRepository {
    /**
     * Each flow starts as Loading, so collectors see that state until the first load call
     * finishes.
     */
    private val _news = MutableStateFlow<LoadState<List<NewsItem>>>(LoadState.Loading)
    override val news: StateFlow<LoadState<List<NewsItem>>> = _news.asStateFlow()
    private val _posts = MutableStateFlow<LoadState<List<FeedPost>>>(LoadState.Loading)
    override val posts: StateFlow<LoadState<List<FeedPost>>> = _posts.asStateFlow()
    private val _profile = MutableStateFlow<LoadState<UserProfile>>(LoadState.Loading)
    override val profile: StateFlow<LoadState<UserProfile>> = _profile.asStateFlow()
    private val _products = MutableStateFlow<LoadState<List<Product>>>(LoadState.Loading)
    override val products: StateFlow<LoadState<List<Product>>> = _products.asStateFlow()
    private val _vpn = MutableStateFlow<LoadState<VpnState>>(LoadState.Loading)
    override val vpn: StateFlow<LoadState<VpnState>> = _vpn.asStateFlow()
    private val _admin = MutableStateFlow<LoadState<AdminState>>(LoadState.Loading)
    override val admin: StateFlow<LoadState<AdminState>> = _admin.asStateFlow()

    /**
     * Loads run one after another; load catches failures, so one failing section does not stop the
     * later ones. Admin data is not part of this refresh.
     */
    override suspend fun refreshAll() { loadHome(); loadFeed(); loadProfile(); loadProducts(); loadVpn() }
    override suspend fun loadHome() = load(_news) { network.contentApi.home().bodyOrThrow(network.json).data.toNews() }
    override suspend fun loadFeed() = load(_posts) { network.contentApi.feed().bodyOrThrow(network.json).data.toFeed() }
    override suspend fun loadProfile() = load(_profile) {
        // A non-object profile payload fails decoding and lands as Error, not Offline. If either
        // request fails, no partial profile is published.
        val backendUser = network.contentApi.profile().bodyOrThrow(network.json).data
        // Purchases are requested only after the profile request succeeds.
        val purchases = network.contentApi.purchases().bodyOrThrow(network.json).data.toPurchaseNames()
        backendUser.toProfile(purchases)
    }
    override suspend fun loadProducts() = load(_products) { network.contentApi.products().bodyOrThrow(network.json).data.toProducts() }
    override suspend fun loadVpn() = load(_vpn) { network.contentApi.vpn().bodyOrThrow(network.json).data.toVpn() }

    override suspend fun createPost(text: String) {
        // The text is trimmed before sending. A failed request throws out of this method and the
        // feed is not reloaded.
        network.contentApi.createPost(CreatePostRequest(text.trim())).bodyOrThrow(network.json)
        loadFeed()
    }

    override suspend fun react(postId: Long, reaction: Reaction) {
        // The reaction is sent as its enum name in lowercase.
        network.contentApi.react(postId, ReactionRequest(reaction.name.lowercase())).bodyOrThrow(network.json)
        loadFeed()
    }

    /**
     * The four requests run in sequence; if any one fails, no partial AdminState is published and
     * the flow becomes Offline or Error.
     */
    override suspend fun loadAdmin() = load(_admin) {
        AdminState(
            network.adminApi.dashboard().bodyOrThrow(network.json).data.toAdminRecords("stats", "items"),
            network.adminApi.users().bodyOrThrow(network.json).data.toAdminRecords("users", "items"),
            network.adminApi.purchases().bodyOrThrow(network.json).data.toAdminRecords("purchases", "items"),
            network.adminApi.products().bodyOrThrow(network.json).data.toAdminRecords("products", "items"),
        )
    }

    /**
     * Users: "unban" unbans and any other action bans. Purchases: "reject" rejects and any other
     * action approves, with a new random UUID passed on each call. Products: "delete", "create"
     * and any other action updates. An unknown section throws before any request is made.
     */
    override suspend fun adminMutation(section: String, id: String, action: String) {
        when (section) {
            "users" -> if (action == "unban") network.adminApi.unbanUser(id) else network.adminApi.banUser(id, UserBanRequest("Android admin action"))
            "purchases" -> network.adminApi.resolvePurchase(id, UUID.randomUUID().toString(), PurchaseResolutionRequest(if (action == "reject") "rejected" else "approved"))
            "products" -> when (action) {
                "delete" -> network.adminApi.deleteProduct(id)
                "create" -> network.adminApi.createProduct(AdminMutationRequest("Новый товар", "general", 0.0, 30))
                else -> network.adminApi.updateProduct(id, AdminMutationRequest("Обновлённый товар"))
            }
            else -> error("Unsupported admin section")
        }.bodyOrThrow(network.json)
        // Reached only when the mutation succeeded; failures propagate to the caller without a
        // reload.
        loadAdmin()
    }

    /**
     * Loading is set first, so a reload shows progress again even when earlier data was Ready. An
     * IOException maps to Offline and any other throwable maps to Error, both with a user message.
     */
    private suspend fun <T> load(state: MutableStateFlow<LoadState<T>>, block: suspend () -> T) {
        state.value = LoadState.Loading
        state.value = runCatching { LoadState.Ready(block()) }.getOrElse { if (it is IOException) LoadState.Offline(it.userMessage()) else LoadState.Error(it.userMessage()) }
    }
}
