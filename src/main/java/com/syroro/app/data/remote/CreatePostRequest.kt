/*
 * Serializable body sent by createPost to the feed endpoint, carrying only the post's content.
 */
package com.syroro.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CreatePostRequest(val content: String)
