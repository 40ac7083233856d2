package com.syroro.app.domain

/**
 * priceRub is nullable, so callers must handle a product without one.
 */
data class Product(
    val id: Long,
    val name: String,
    val description: String,
    val priceRub: Int?,
    val kind: ProductKind,
    val badge: String? = null,
)
