/*
 * Holds one user's profile: counts, flags, item and purchase strings, and embedded friend profiles
 * and wall posts.
 */
package com.syroro.app.domain

/**
 * Only the first seven fields are required; the rest default to false, null or empty lists.
 */
data class UserProfile(
    val username: String,
    val publicId: String,
    val friends: Int,
    val posts: Int,
    val isVerified: Boolean,
    val inventory: List<String>,
    val purchases: List<String>,
    val isAdmin: Boolean = false,
    val avatarUrl: String? = null,
    val backgroundUrl: String? = null,
    val friendItems: List<FriendProfile> = emptyList(),
    val wallPosts: List<FeedPost> = emptyList(),
)
