package com.syroro.app.domain

/**
 * price is non-null here, unlike Product.price; servers is free text, not a number.
 */
data class VpnPlan(
    val name: String,
    val priceRub: Int,
    val servers: String,
    val features: List<String>,
    val highlighted: Boolean = false,
)
