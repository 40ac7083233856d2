/*
 * Exposes the feed as a StateFlow with load state, and declares suspend calls to load it, create a
 * post and react to a post.
 */
package com.syroro.app.data

import com.syroro.app.domain.FeedPost
import com.syroro.app.domain.LoadState
import com.syroro.app.domain.Reaction

import kotlinx.coroutines.flow.StateFlow

interface FeedRepository {
    val posts: StateFlow<LoadState<List<FeedPost>>>
    suspend fun loadFeed()
    suspend fun createPost(text: String)
    suspend fun react(postId: Long, reaction: Reaction)
}
