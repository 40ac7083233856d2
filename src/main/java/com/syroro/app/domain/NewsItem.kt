/*
 * News entry keyed by a Long id; imageUrl defaults to null when omitted.
 */
package com.syroro.app.domain

data class NewsItem(
    val id: Long,
    val title: String,
    val description: String,
    val date: String,
    val imageUrl: String? = null
)
