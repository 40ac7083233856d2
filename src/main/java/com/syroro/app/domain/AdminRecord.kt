/*
 * Generic row of id, title and subtitle, used by all four AdminState lists.
 */
package com.syroro.app.domain

data class AdminRecord(
    val id: String,
    val title: String,
    val subtitle: String
)
