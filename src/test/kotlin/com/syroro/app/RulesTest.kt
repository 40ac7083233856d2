/*
 * Plain checks without UI: which URLs NavigationPolicy keeps in the WebView or sends out, and how
 * the demo repository counts reactions.
 */
package com.syroro.app

import com.syroro.app.data.DemoSyroroRepository
import com.syroro.app.domain.LoadState
import com.syroro.app.domain.Reaction
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun onlyListedHttpsHostsAreInternal() {
        // Host case is ignored, but the https scheme, the exact listed host and a parseable URL
        // are all required.
        assertTrue(NavigationPolicy.isInternal("https://WWW.site.example/feed"))
        listOf("http://site.example/", "https://evil.site.example/", "not a url %").forEach { assertFalse(it, NavigationPolicy.isInternal(it)) }
    }

    @Test
    fun webAndContactSchemesOpenOutsideAndOthersNot() {
        // Unparseable text counts as external even though it is never internal.
        listOf("https://other.example/", "tel:+70000000000", "geo:0,0", "bad url %").forEach { assertTrue(it, NavigationPolicy.shouldOpenExternally(it)) }
        listOf("intent://scan", "file:///etc/hosts").forEach { assertFalse(it, NavigationPolicy.shouldOpenExternally(it)) }
    }

    @Test
    fun demoReactionsToggleAndSwitchCounts() = runBlocking {
        val demo = DemoSyroroRepository()
        fun first() = (demo.posts.value as LoadState.Ready).data.first { it.id == 1L }.let { Triple(it.likes, it.dislikes, it.myReaction) }
        // Traced on post 1: the like gives 25, 0, LIKE; switching moves one count over to 24, 1,
        // DISLIKE; repeating dislike clears it to 24, 0, none.
        demo.react(1, Reaction.LIKE)
        assertEquals(Triple(25, 0, Reaction.LIKE), first())
        demo.react(1, Reaction.DISLIKE)
        assertEquals(Triple(24, 1, Reaction.DISLIKE), first())
        demo.react(1, Reaction.DISLIKE)
        assertEquals(Triple(24, 0, null), first())
    }
}
