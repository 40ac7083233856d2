/*
 * Checks the JSON-to-domain mappers on small hand-written payloads built with alternative or
 * missing keys. Each test pins a fallback: other key names, defaults for absent fields, and media
 * paths made into full URLs.
 */
package com.syroro.app.data.remote

import com.syroro.app.domain.AdminRecord
import com.syroro.app.domain.FriendProfile
import com.syroro.app.domain.NewsItem
import com.syroro.app.domain.ProductKind
import com.syroro.app.domain.Reaction
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MappersTest {
    private fun json(text: String) = Json.parseToJsonElement(text)

    @Test
    fun newsPutsBannersFirstWithNegatedIdsAndFallsBackOnOtherKeys() {
        // The one banner becomes id -1 and comes first with an empty date, the item gets id 0, and
        // the space in its image path is percent-encoded under the media base.
        val news = json("""{"banners":[{"name":"B","description":"d"}],"items":[{"title":"N","text":"t","created_at":"1 дек","image":"a b.png"}]}""").toNews()
        assertEquals(listOf(NewsItem(-1, "B", "d", ""), NewsItem(0, "N", "t", "1 дек", "https://media.example/images/a%20b.png")), news)
    }

    @Test
    fun feedPrefersNestedReactionsAndFallsBackForAuthorAndAvatar() {
        // Nested reactions win where present (3 likes over the top-level 9); dislikes are absent
        // there and come from dislikes_count, while author and avatar take defaults.
        val post = json("""[{"id":5,"content":"c","likes":9,"dislikes_count":2,"reactions":{"likes":3,"mine":"DISLIKE"}}]""").toFeed().single()
        assertEquals("X‑Vare", post.author)
        assertEquals(listOf(3, 2), listOf(post.likes, post.dislikes))
        assertEquals(Reaction.DISLIKE, post.myReaction)
        assertEquals("https://media.example/images/profile_icon.png", post.authorAvatarUrl)
    }

    @Test
    fun profileReadsANestedUserAndTheAdminRole() {
        // The user is read from under profile, a role of Admin counts as admin, a nameless friend
        // gets the default name and an absolute avatar URL, and purchases pass through as given.
        val profile = json("""{"profile":{"login":"l","uuid":"u","role":"Admin","friends":[{"id":"f","avatar":"/a.png"}],"posts":{"items":[{"text":"w"}]}}}""")
            .jsonObject.toProfile(listOf("p"))
        assertEquals(listOf("l", "u"), listOf(profile.username, profile.publicId))
        assertTrue(profile.isAdmin)
        assertEquals(listOf(FriendProfile("Пользователь", "f", "https://media.example/a.png", "")), profile.friendItems)
        assertEquals("w", profile.wallPosts.single().text)
        assertEquals(listOf("p"), profile.purchases)
    }

    @Test
    fun productsMapKindsPriceAndDuration() {
        // A fractional price such as 9.5 gives null rather than a rounded value, and 30 duration
        // days becomes the description.
        val products = json("""{"items":[{"category":"subscription","duration_days":30,"price":80},{"type":"profile_background","price":9.5},{"kind":"other"}]}""").toProducts()
        assertEquals(listOf(ProductKind.VPN, ProductKind.BACKGROUND, ProductKind.SERVICE), products.map { it.kind })
        assertEquals("30 дней", products[0].description)
        assertEquals(listOf(80, null, null), products.map { it.priceRub })
    }

    @Test
    fun vpnConvertsBytesAndKeepsAMissingLimit() {
        // 1610612736 bytes divided by 1024³ is 1.5; a missing limit stays null, and the connection
        // status takes its default.
        val vpn = json("""{"subscription":{"tier":"Pro"},"usage":{"used_bytes":1610612736}}""").toVpn()
        assertEquals(1.5f, vpn.usedGigabytes)
        assertNull(vpn.limitGigabytes)
        assertEquals("Нет активного подключения", vpn.connectionStatus)
        assertEquals("Pro", vpn.activePlanName)
    }

    @Test
    fun adminRecordsFallBackToTheObjectsEntries() {
        // Without the named key, the object's own entries become records, with underscores turned
        // into spaces and empty text for a non-primitive value; an empty list under the key stays
        // empty.
        assertEquals(
            listOf(AdminRecord("total_users", "total users", "3"), AdminRecord("nested", "nested", "")),
            json("""{"total_users":3,"nested":{}}""").toAdminRecords("stats", "items"),
        )
        assertEquals(
            emptyList<AdminRecord>(),
            json("""{"items":[],"meta":{"total":0}}""").toAdminRecords("purchases", "items"),
        )
    }
}
