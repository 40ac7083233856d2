/*
 * Friend summary with name, public id and activity text; avatarUrl may be null.
 */
package com.syroro.app.domain

data class FriendProfile(
    val username: String,
    val publicId: String,
    val avatarUrl: String?,
    val lastActivity: String
)
