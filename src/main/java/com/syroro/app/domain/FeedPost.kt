package com.syroro.app.domain

/**
 * Reaction, avatar and image default to null, so callers may omit them.
 */
data class FeedPost(
    val id: Long,
    val author: String,
    val publicId: String,
    val text: String,
    val time: String,
    val likes: Int,
    val dislikes: Int,
    val comments: Int,
    val reaction: Reaction? = null,
    val avatarUrl: String? = null,
    val imageUrl: String? = null
)
