/*
 * Every request goes through handle, which runs route under the object's lock so the in-memory
 * maps see one request at a time. The result is then wrapped in the data envelope, with 201 only
 * for a posted feed item, or a thrown Failure becomes its status and error envelope. route and
 * admin dispatch on method and path, and caller checks the bearer access token against clock and
 * the ban flag before any protected data is built. Sign-in takes three ordered calls: password
 * parameters, challenge, then verification of the emitted code, which issues both tokens. Each
 * refresh consumes the refresh token it was given.
 */
package com.syroro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Stand-in for the site's backend (`/api/v1/`), which can't be had here: a JDK HttpServer on
 * 127.0.0.1 that keeps users, sessions, posts, products and purchases in memory and answers in the
 * envelopes the app reads ({"data": …} or {"error": {"code", "message"}}).
 *
 * Sign-in takes the PBKDF2 hash of the password over the user's salt; the one-time code of a
 * challenge is "sent" by appending `login method code` to [outbox], the stand-in of the mail server
 * and of the authenticator app. Access tokens live [ACCESS_TTL], refresh tokens [REFRESH_TTL], both
 * measured on [clock].
 */
class BackendStandIn(private val outbox: File = File(System.getProperty("syroro.outbox", "target/stand-in-outbox.txt"))) :
    AutoCloseable {
    var clock: () -> Long = System::currentTimeMillis

    private class User(
        val id: Long, val login: String, val email: String, password: String, val method: String, val role: String,
        val inventory: List<String>, val friends: List<Long>, val vpnTier: String?, val usedBytes: Long, val limitBytes: Long?,
    ) {
        val publicId = "SR-${100 + id}"
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val verifier = pbkdf2(password, salt)
        var banned = false
    }

    private class Session(val userId: Long, val expiresAt: Long)
    private class Challenge(val userId: Long, val code: String, val expiresAt: Long)
    private class Post(val id: Long, val authorId: Long, val content: String, val createdAt: String, val comments: Int = 0) {
        val reactions = mutableMapOf<Long, String>()
    }
    private class Product(val id: Long, var name: String, var category: String, var price: Int?, var durationDays: Int?, val badge: String? = null)
    private class Purchase(val id: Long, val userId: Long, val productId: Long, var status: String = "pending")
    private class Failure(val status: Int, val code: String, message: String) : Exception(message)

    private val users = listOf(
        User(1, "admin", "admin@syroro.test", "admin-pass", "totp", "admin", listOf("Кибер-город"), listOf(2, 3), null, 0, null),
        User(2, "alice", "alice@syroro.test", "alice-pass", "email", "user", listOf("Сакура днём", "Значок X‑VPN"), listOf(1), "Pro", 1_610_612_736, 53_687_091_200),
        User(3, "bob", "bob@syroro.test", "bob-pass", "email", "user", emptyList(), listOf(1), null, 0, null),
    ).associateBy { it.id }
    private val challenges = mutableMapOf<String, Challenge>()
    private val accessTokens = mutableMapOf<String, Session>()
    private val refreshTokens = mutableMapOf<String, Session>()
    private val posts = mutableListOf(
        Post(2, 2, "Проверяем новую инфраструктуру X‑VPN. Соединение стабильное.", "14.12.2026 18:40", 4),
        Post(1, 1, "Добро пожаловать в ленту SyroRo!", "14.12.2026 12:00", 2),
    )
    private val products = mutableListOf(
        Product(1, "X‑VPN Standard", "vpn", 80, 30),
        Product(2, "X‑VPN Pro", "vpn", 90, 30, "Популярный"),
        Product(3, "Сакура днём", "background", 30, null),
    )
    private val purchases = mutableListOf(Purchase(1, 2, 2), Purchase(2, 3, 1), Purchase(3, 2, 3, "approved"))
    private val resolutions = mutableMapOf<String, JsonElement>()
    private var nextId = 100L

    private var port = 0
    private var server = serve()

    private fun serve() = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/api/v1/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        start()
        port = address.port
    }

    /** Stops answering, as a backend that went down; [start] brings it back on the same port, state kept. */
    fun stop() = server.stop(0)

    fun start() {
        server = serve()
    }

    /** The base URL to give the app through the `syroro.baseUrl` system property. */
    val baseUrl: String get() = "http://127.0.0.1:$port/api/v1/"

    /** The last one-time code [outbox] holds for [login], as a person would read it from the mail. */
    fun lastCode(login: String): String? =
        outbox.takeIf { it.exists() }?.readLines()?.lastOrNull { it.startsWith("$login ") }?.substringAfterLast(' ')

    override fun close() = stop()

    private fun handle(exchange: HttpExchange) {
        val requestId = UUID.randomUUID().toString()
        val (status, body) = try {
            val data = synchronized(this) { route(exchange) }
            (if (exchange.requestMethod == "POST" && exchange.requestURI.path.endsWith("/feed")) 201 else 200) to
                obj("data" to data, "request_id" to requestId)
        } catch (failure: Failure) {
            failure.status to obj("error" to obj("code" to failure.code, "message" to failure.message), "request_id" to requestId)
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange): JsonElement {
        val path = exchange.requestURI.path.removePrefix("/api/v1/")
        val method = exchange.requestMethod
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        val segments = path.split('/')
        val id = segments.getOrNull(segments.size - 2)
        return when {
            method == "POST" && path == "auth/password-parameters" -> {
                val user = findUser(body.str("login")) ?: throw invalidCredentials()
                obj("password_hash" to obj("algorithm" to "pbkdf2-sha256", "salt" to user.salt, "iterations" to ITERATIONS))
            }
            method == "POST" && path == "auth/challenges" -> {
                val user = findUser(body.str("login"))?.takeIf { it.verifier == body.str("password_hash") }
                    ?: throw invalidCredentials()
                if (user.banned) throw banned()
                val challengeId = UUID.randomUUID().toString()
                val code = "%06d".format(SecureRandom().nextInt(1_000_000))
                challenges[challengeId] = Challenge(user.id, code, clock() + CHALLENGE_TTL)
                outbox.absoluteFile.parentFile.mkdirs()
                outbox.appendText("${user.login} ${user.method} $code\n")
                obj("challenge_id" to challengeId, "method" to user.method)
            }
            method == "POST" && segments.size == 4 && path.startsWith("auth/challenges/") && path.endsWith("/verify") -> {
                val challenge = challenges[segments[2]]?.takeIf { it.expiresAt > clock() }
                    ?: throw Failure(404, "challenge_not_found", "Проверка не найдена или истекла, войдите снова")
                if (challenge.code != body.str("code")) throw Failure(400, "invalid_code", "Неверный код подтверждения")
                challenges.remove(segments[2])
                issueTokens(users.getValue(challenge.userId))
            }
            method == "POST" && path == "auth/refresh" -> {
                val session = refreshTokens.remove(body.str("refresh_token"))
                    ?.takeIf { it.expiresAt > clock() && !users.getValue(it.userId).banned }
                    ?: throw Failure(401, "invalid_refresh_token", "Сессия истекла, войдите снова")
                issueTokens(users.getValue(session.userId))
            }
            method == "POST" && path == "auth/logout" -> {
                refreshTokens.remove(body.str("refresh_token"))
                accessTokens.remove(bearer(exchange))
                obj()
            }
            method == "GET" && path == "auth/me" -> obj("user" to userJson(caller(exchange)))
            method == "GET" && path == "home" -> {
                caller(exchange)
                obj(
                    "banners" to JsonArray(listOf(obj("id" to 1, "title" to "X‑VPN Pro со скидкой", "summary" to "Только до конца года.", "date" to "до 31 декабря"))),
                    "news" to JsonArray(listOf(
                        obj("id" to 2, "title" to "Лента с реакциями", "summary" to "Ставьте отметки постам друзей.", "published_at" to "14 декабря"),
                        obj("id" to 1, "title" to "Запуск приложения SyroRo", "summary" to "Сайт теперь и на Android.", "published_at" to "1 декабря"),
                    )),
                )
            }
            method == "GET" && path == "me/profile" -> {
                val user = caller(exchange)
                obj("user" to userJson(user, detailed = true))
            }
            method == "GET" && path == "feed" -> {
                val user = caller(exchange)
                obj("posts" to JsonArray(posts.map { postJson(it, user) }))
            }
            method == "POST" && path == "feed" -> {
                val user = caller(exchange)
                val content = body.str("content")?.trim()
                if (content.isNullOrEmpty()) throw Failure(422, "validation_error", "Текст поста не может быть пустым")
                Post(nextId++, user.id, content, SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date(clock())))
                    .also { posts.add(0, it) }.let { postJson(it, user) }
            }
            method == "PUT" && path.startsWith("feed/") && segments.last() == "reaction" -> {
                val user = caller(exchange)
                val post = posts.find { it.id.toString() == id } ?: throw notFound("Пост не найден")
                val type = body.str("type")?.takeIf { it == "like" || it == "dislike" }
                    ?: throw Failure(422, "validation_error", "Реакция должна быть like или dislike")
                if (post.reactions[user.id] == type) post.reactions.remove(user.id) else post.reactions[user.id] = type
                postJson(post, user)
            }
            method == "GET" && path == "market/products" -> {
                caller(exchange)
                obj("products" to JsonArray(products.map(::productJson)))
            }
            method == "GET" && path == "market/purchases/me" -> {
                val user = caller(exchange)
                obj("purchases" to JsonArray(purchases.filter { it.userId == user.id }.map(::purchaseJson)))
            }
            method == "GET" && path == "vpn/summary" -> {
                val user = caller(exchange)
                obj(
                    "subscription" to if (user.vpnTier == null) JsonNull else obj("status" to "active", "tier" to user.vpnTier),
                    "usage" to obj("used_bytes" to user.usedBytes, "limit_bytes" to user.limitBytes),
                )
            }
            path.startsWith("admin/") -> admin(exchange, method, segments, body)
            else -> throw notFound("Нет такого метода API")
        }
    }

    private fun admin(exchange: HttpExchange, method: String, segments: List<String>, body: JsonObject): JsonElement {
        if (caller(exchange).role != "admin") throw Failure(403, "forbidden", "Недостаточно прав")
        val section = segments[1]
        val id = segments.getOrNull(2)
        return when {
            method == "GET" && segments.size == 2 -> when (section) {
                "dashboard" -> obj("stats" to JsonArray(listOf(
                    obj("id" to "users", "title" to "Пользователи", "description" to users.size),
                    obj("id" to "banned", "title" to "Заблокированы", "description" to users.values.count { it.banned }),
                    obj("id" to "pending", "title" to "Покупки на проверке", "description" to purchases.count { it.status == "pending" }),
                    obj("id" to "products", "title" to "Товары", "description" to products.size),
                    obj("id" to "posts", "title" to "Посты", "description" to posts.size),
                )))
                "users" -> obj("items" to JsonArray(users.values.map {
                    obj("id" to it.id.toString(), "username" to it.login + if (it.banned) " (заблокирован)" else "", "email" to it.email)
                }))
                "purchases" -> obj("items" to JsonArray(purchases.map { purchaseJson(it, forAdmin = true) }))
                "products" -> obj("items" to JsonArray(products.map(::productJson)))
                else -> throw notFound("Нет такого раздела")
            }
            section == "users" && segments.getOrNull(3) == "ban" && (method == "PUT" || method == "DELETE") -> {
                val user = users.values.find { it.id.toString() == id } ?: throw notFound("Пользователь не найден")
                user.banned = method == "PUT"
                if (user.banned) {
                    accessTokens.values.removeIf { it.userId == user.id }
                    refreshTokens.values.removeIf { it.userId == user.id }
                }
                userJson(user)
            }
            method == "POST" && section == "purchases" && segments.getOrNull(3) == "resolve" -> {
                val key = exchange.requestHeaders.getFirst("Idempotency-Key")
                    ?: throw Failure(400, "idempotency_key_required", "Нужен заголовок Idempotency-Key")
                resolutions[key]?.let { return it }
                val purchase = purchases.find { it.id.toString() == id } ?: throw notFound("Покупка не найдена")
                val status = body.str("status")?.takeIf { it == "approved" || it == "rejected" }
                    ?: throw Failure(422, "validation_error", "Статус должен быть approved или rejected")
                if (purchase.status != "pending") throw Failure(409, "already_resolved", "Покупка уже рассмотрена")
                purchase.status = status
                purchaseJson(purchase, forAdmin = true).also { resolutions[key] = it }
            }
            method == "POST" && section == "products" && id == null -> {
                val name = body.str("name")?.trim()
                if (name.isNullOrEmpty()) throw Failure(422, "validation_error", "У товара должно быть название")
                Product(nextId++, name, body.str("category") ?: "general", body.price(), body.int("duration_days"))
                    .also { products.add(it) }.let(::productJson)
            }
            section == "products" && id != null && segments.size == 3 && (method == "PATCH" || method == "DELETE") -> {
                val product = products.find { it.id.toString() == id } ?: throw notFound("Товар не найден")
                if (method == "DELETE") {
                    products.remove(product)
                    obj("id" to product.id, "deleted" to true)
                } else {
                    body.str("name")?.let { product.name = it }
                    body.str("category")?.let { product.category = it }
                    body.price()?.let { product.price = it }
                    body.int("duration_days")?.let { product.durationDays = it }
                    productJson(product)
                }
            }
            else -> throw notFound("Нет такого метода API")
        }
    }

    private fun findUser(login: String?): User? =
        users.values.find { it.login.equals(login?.trim(), ignoreCase = true) || it.email.equals(login?.trim(), ignoreCase = true) }

    private fun bearer(exchange: HttpExchange) = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun caller(exchange: HttpExchange): User {
        val session = accessTokens[bearer(exchange)]?.takeIf { it.expiresAt > clock() }
            ?: throw Failure(401, "unauthorized", "Требуется вход")
        return users.getValue(session.userId).also { if (it.banned) throw banned() }
    }

    private fun issueTokens(user: User): JsonObject {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = Session(user.id, clock() + ACCESS_TTL)
        refreshTokens[refresh] = Session(user.id, clock() + REFRESH_TTL)
        return obj("access_token" to access, "refresh_token" to refresh, "expires_in" to ACCESS_TTL / 1000, "user" to userJson(user))
    }

    private fun userJson(user: User, detailed: Boolean = false): JsonObject {
        val own = posts.filter { it.authorId == user.id }
        val fields = mutableListOf<Pair<String, Any?>>(
            "id" to user.id, "public_id" to user.publicId, "username" to user.login, "email" to user.email, "role" to user.role,
            "verified" to (user.role == "admin"), "friends_count" to user.friends.size, "posts_count" to own.size,
            "inventory" to JsonArray(user.inventory.map(::JsonPrimitive)),
        )
        if (detailed) {
            fields += "friends" to JsonArray(user.friends.map { users.getValue(it) }.map {
                obj("username" to it.login, "uuid" to it.publicId, "last_activity" to if (it.banned) "заблокирован" else "недавно")
            })
            fields += "posts" to JsonArray(own.map { postJson(it, user) })
        }
        return obj(*fields.toTypedArray())
    }

    private fun postJson(post: Post, viewer: User): JsonObject {
        val author = users.getValue(post.authorId)
        return obj(
            "id" to post.id, "content" to post.content, "created_at" to post.createdAt, "comments_count" to post.comments,
            "author" to obj("username" to author.login, "public_id" to author.publicId),
            "reactions" to obj(
                "likes" to post.reactions.values.count { it == "like" },
                "dislikes" to post.reactions.values.count { it == "dislike" },
                "mine" to post.reactions[viewer.id],
            ),
        )
    }

    private fun productJson(product: Product) = obj(
        "id" to product.id, "name" to product.name, "category" to product.category, "price" to product.price,
        "duration_days" to product.durationDays, "badge" to product.badge,
        "description" to listOfNotNull(product.category, product.price?.let { "$it ₽" }).joinToString(" · "),
    )

    /** A purchase; the admin list also names the buyer and shows the product with the status. */
    private fun purchaseJson(purchase: Purchase, forAdmin: Boolean = false): JsonObject {
        val product = products.find { it.id == purchase.productId }?.name ?: "Товар ${purchase.productId}"
        val fields = mutableListOf<Pair<String, Any?>>("id" to purchase.id.toString(), "product_name" to product, "status" to purchase.status)
        if (forAdmin) fields += listOf("username" to users.getValue(purchase.userId).login, "description" to "$product · ${purchase.status}")
        return obj(*fields.toTypedArray())
    }

    private fun invalidCredentials() = Failure(401, "invalid_credentials", "Неверный логин или пароль")
    private fun banned() = Failure(403, "user_banned", "Аккаунт заблокирован")
    private fun notFound(message: String) = Failure(404, "not_found", message)

    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.int(key: String) = (this[key] as? JsonPrimitive)?.intOrNull
    private fun JsonObject.price() = (this["price"] as? JsonPrimitive)?.doubleOrNull?.roundToInt()

    private companion object {
        const val ITERATIONS = 100_000
        const val CHALLENGE_TTL = 5 * 60_000L
        const val ACCESS_TTL = 15 * 60_000L
        const val REFRESH_TTL = 30L * 24 * 60 * 60_000

        fun pbkdf2(password: String, saltHex: String): String {
            val salt = saltHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            val spec = PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded.joinToString("") { "%02x".format(it) }
        }

        fun obj(vararg fields: Pair<String, Any?>) = JsonObject(fields.associate { (key, value) ->
            key to when (value) {
                null -> JsonNull
                is JsonElement -> value
                is Number -> JsonPrimitive(value)
                is Boolean -> JsonPrimitive(value)
                else -> JsonPrimitive(value.toString())
            }
        })
    }
}
