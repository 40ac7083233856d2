/*
 * Immutable post with like, dislike and comment counts; myReaction, authorAvatarUrl and imageUrl
 * are optional and default to null.
 */
package com.syroro.app.domain

data class FeedPost(
    val id: Long,
    val author: String,
    val authorPublicId: String,
    val text: String,
    val timestamp: String,
    val likes: Int,
    val dislikes: Int,
    val comments: Int,
    val myReaction: Reaction? = null,
    val authorAvatarUrl: String? = null,
    val imageUrl: String? = null
)
