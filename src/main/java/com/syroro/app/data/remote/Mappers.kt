/*
 * Converts loosely shaped JSON responses into domain objects for news, feed posts, profiles,
 * purchases, products, VPN state and admin records. Each mapper reads a field under several
 * alternative keys and substitutes defaults, so absent fields give empty text, zero counts or
 * fixed fallback labels instead of errors. Image fields pass through mediaUrl, and avatars through
 * avatarUrl, which turn relative paths into absolute addresses under PUBLIC_ORIGIN. Lists are
 * found by the private objects helper, which takes either a bare array or an object wrapping one.
 * toProfile reuses toFeed to build wall posts.
 */
package com.syroro.app.data.remote

import com.syroro.app.domain.AdminRecord
import com.syroro.app.domain.FeedPost
import com.syroro.app.domain.FriendProfile
import com.syroro.app.domain.NewsItem
import com.syroro.app.domain.Product
import com.syroro.app.domain.ProductKind
import com.syroro.app.domain.Reaction
import com.syroro.app.domain.UserProfile
import com.syroro.app.domain.VpnPlan
import com.syroro.app.domain.VpnState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

private const val PUBLIC_ORIGIN = "https://media.example"

private fun objectOrNull(element: JsonElement): JsonObject? = element as? JsonObject

private fun mediaUrl(raw: String?, directory: String): String? {
    // Null, empty or whitespace-only input gives null, which callers keep as "no image".
    val value = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return when {
        value.startsWith("https://") -> value
        // Only addresses on the media host are moved from http to https; the rest of the address
        // is kept.
        value.startsWith("http://media.example/") -> value.replaceFirst("http://", "https://")
        value.startsWith("/") -> "$PUBLIC_ORIGIN$value"
        else -> "$PUBLIC_ORIGIN/$directory/${value.replace(" ", "%20")}"
    }
}

private fun avatarUrl(raw: String?): String {
    // A blank value or the literal "default.png" maps to the built-in profile icon address.
    val value = raw?.takeIf { it.isNotBlank() && it != "default.png" } ?: return "$PUBLIC_ORIGIN/images/profile_icon.png"
    // The !! holds because value is non-blank, so mediaUrl's trim never leaves it empty.
    return mediaUrl(value, "avatars")!!
}

// A bare array yields its object elements; an object is searched for a list under the given keys.
private fun JsonElement.objects(vararg keys: String): List<JsonObject> = when (this) {
    is JsonArray -> mapNotNull { objectOrNull(it) }
    is JsonObject -> objects(*keys)
    else -> emptyList()
}

/**
 * Banners come first, then regular news items, each built from the same fields with fallback keys.
 */
fun JsonElement.toNews(): List<NewsItem> {
    val obj = objectOrNull(this)
    // Banners are read only when the element is an object. Their ids are negated so they stay
    // apart from news ids: id 7 becomes -7, and a missing id at index 0 becomes -1.
    val banners = obj?.objects("banners").orEmpty().mapIndexed { index, item ->
        NewsItem(
            id = -(item.long("id") ?: (index + 1).toLong()),
            title = item.string("title", "name").orEmpty(),
            description = item.string("summary", "description", "text").orEmpty(),
            date = item.string("date", "published_at", "created_at").orEmpty(),
            imageUrl = mediaUrl(item.string("image_url", "image"), "images"),
        )
    }
    // On a bare array every element is treated as news; a missing id falls back to the list index.
    val news = objects("news", "items").mapIndexed { index, item ->
        NewsItem(
            id = item.long("id") ?: index.toLong(),
            title = item.string("title", "name").orEmpty(),
            description = item.string("summary", "description", "text", "content").orEmpty(),
            date = item.string("date", "published_at", "created_at").orEmpty(),
            imageUrl = mediaUrl(item.string("image_url", "image"), "images"),
        )
    }
    return banners + news
}

/**
 * Builds posts from a bare array or from a list under "posts" or "items"; a missing id falls back
 * to the list index.
 */
fun JsonElement.toFeed(): List<FeedPost> = objects("posts", "items").mapIndexed { index, item ->
    val author = item.obj("author", "user")
    // Values inside a "reactions" object take precedence over the flat like and dislike fields on
    // the post.
    val reactions = item.obj("reactions")
    // The reaction text is lowercased before matching, so "LIKE" gives Reaction.LIKE and any other
    // value gives null.
    FeedPost(
        id = item.long("id") ?: index.toLong(),
        author = author?.string("username", "name") ?: item.string("author", "username") ?: "X‑Vare",
        authorPublicId = author?.string("public_id", "uuid", "id") ?: item.string("public_id", "uuid").orEmpty(),
        text = item.string("text", "content", "body").orEmpty(),
        timestamp = item.string("time", "created_at", "published_at").orEmpty(),
        likes = reactions?.int("likes") ?: item.int("likes", "likes_count") ?: 0,
        dislikes = reactions?.int("dislikes") ?: item.int("dislikes", "dislikes_count") ?: 0,
        comments = item.int("comments", "comments_count") ?: 0,
        myReaction = when ((reactions?.string("mine") ?: item.string("reaction", "my_reaction"))?.lowercase()) {
            "like" -> Reaction.LIKE
            "dislike" -> Reaction.DISLIKE
            else -> null
        },
        authorAvatarUrl = avatarUrl(author?.string("avatar")),
        imageUrl = mediaUrl(item.string("image", "image_url"), "uploads/posts"),
    )
}

/**
 * Purchases are not read from the JSON; callers pass them in, for example from toPurchaseNames.
 */
fun JsonObject.toProfile(purchases: List<String> = emptyList()): UserProfile {
    // Fields are read from a nested "user" or "profile" object when present, otherwise from the
    // object itself.
    val user = obj("user", "profile") ?: this
    // An explicit is_admin flag wins; without it a role of "admin" in any letter case marks the
    // user as an admin.
    return UserProfile(
        username = user.string("username", "name", "login") ?: "Пользователь",
        publicId = user.string("public_id", "uuid", "id").orEmpty(),
        friends = user.int("friends_count", "friends") ?: 0,
        posts = user.int("posts_count", "posts") ?: 0,
        isVerified = user.bool("verified", "is_verified") ?: false,
        inventory = user.strings("inventory"),
        purchases = purchases,
        isAdmin = user.bool("is_admin") ?: (user.string("role")?.equals("admin", ignoreCase = true) ?: false),
        avatarUrl = avatarUrl(user.string("avatar", "avatar_url")),
        backgroundUrl = mediaUrl(user.string("profile_background", "background_url"), "images/profile-backgrounds"),
        friendItems = user.objects("friends").map { friend ->
            FriendProfile(
                username = friend.string("username", "name") ?: "Пользователь",
                publicId = friend.string("uuid", "public_id", "id").orEmpty(),
                avatarUrl = avatarUrl(friend.string("avatar", "avatar_url")),
                lastActivity = friend.string("last_activity").orEmpty(),
            )
        },
        wallPosts = user["posts"]?.toFeed().orEmpty(),
    )
}

/**
 * Uses the first name found on the item or its nested product; otherwise a label with the purchase
 * id, left empty when the id is absent.
 */
fun JsonElement.toPurchaseNames(): List<String> = objects("purchases", "items").map { item ->
    item.string("name", "title", "product_name")
        ?: item.obj("product")?.string("name", "title")
        ?: "Покупка ${item.string("id").orEmpty()}"
}

/**
 * Without a description, a duration_days value of 30 gives the text "30 дней". An unknown or
 * missing kind becomes SERVICE, and a missing price stays null.
 */
fun JsonElement.toProducts(): List<Product> = objects("products", "items").mapIndexed { index, item ->
    Product(
        id = item.long("id") ?: index.toLong(),
        name = item.string("name", "title").orEmpty(),
        description = item.string("description", "summary") ?: item.int("duration_days")?.let { "$it дней" }.orEmpty(),
        priceRub = item.int("price", "price_rub", "amount"),
        kind = when (item.string("kind", "type", "category")?.lowercase()) {
            "vpn", "subscription" -> ProductKind.VPN
            "background", "profile_background" -> ProductKind.BACKGROUND
            else -> ProductKind.SERVICE
        },
        badge = item.string("badge", "label"),
    )
}

/**
 * Reads traffic figures already given in gigabytes, with plans and the active plan name taken from
 * this object.
 */
fun JsonObject.toVpn(): VpnState {
    val subscription = obj("subscription", "active_plan")
    return VpnState(
        usedGigabytes = float("used_gigabytes", "traffic_used_gb") ?: 0f,
        limitGigabytes = float("limit_gigabytes", "traffic_limit_gb"),
        connectionStatus = string("status", "connection_status") ?: "Нет активного подключения",
        activePlanName = subscription?.string("name", "plan") ?: string("active_plan_name"),
        plans = objects("plans").map { item ->
            VpnPlan(
                name = item.string("name", "title").orEmpty(),
                priceRub = item.int("price", "price_rub") ?: 0,
                servers = item.string("servers", "locations", "description").orEmpty(),
                features = item.strings("features"),
                highlighted = item.bool("highlighted", "popular") ?: false,
            )
        },
    )
}

/**
 * Chosen only when the receiver's static type is JsonElement. Usage arrives in bytes, plans are
 * always empty, and a non-object element reads as an empty object, giving zero usage and the
 * default status.
 */
fun JsonElement.toVpn(): VpnState {
    val obj = objectOrNull(this) ?: JsonObject(emptyMap())
    val subscription = obj.obj("subscription")
    val usage = obj.obj("usage")
    // Bytes are divided by 2^30, so 2147483648 used bytes gives 2.0; a missing limit stays null.
    val usedGigabytes = (usage?.long("used_bytes", "traffic_used") ?: 0L).toFloat() / 1_073_741_824f
    val limitGigabytes = usage?.long("limit_bytes", "traffic_limit")?.toFloat()?.div(1_073_741_824f)

    return VpnState(
        usedGigabytes = usedGigabytes,
        limitGigabytes = limitGigabytes,
        connectionStatus = subscription?.string("status") ?: "Нет активного подключения",
        activePlanName = subscription?.string("tier", "name", "id"),
        plans = emptyList(),
    )
}

fun JsonElement.toAdminRecords(vararg keys: String): List<AdminRecord> {
    val collection = objects(*keys)
    // An empty array under one of the keys still takes this branch, so it yields no records
    // instead of falling back to the object's entries.
    if (collection.isNotEmpty() || keys.any { objectOrNull(this)?.get(it) is JsonArray }) {
        return collection.mapIndexed { index, item ->
            AdminRecord(
                id = item.string("id", "uuid") ?: index.toString(),
                title = item.string("username", "name", "title", "status") ?: "Запись ${item.string("id").orEmpty()}",
                subtitle = item.string("email", "description", "created_at", "role").orEmpty(),
            )
        }
    }
    // Without a list under any of the keys, each top-level entry of an object becomes a record, with
    // underscores shown as spaces. runCatching covers nested objects and arrays, where
    // jsonPrimitive throws, and leaves their subtitle empty.
    return objectOrNull(this)?.entries?.map { entry ->
        AdminRecord(
            id = entry.key,
            title = entry.key.replace('_', ' '),
            subtitle = runCatching { entry.value.jsonPrimitive.contentOrNull }.getOrNull().orEmpty(),
        )
    }.orEmpty()
}
