package com.syroro.app.domain

/**
 * priceRub is non-null here, unlike Product.priceRub; servers is free text, not a number.
 */
data class VpnPlan(
    val name: String,
    val priceRub: Int,
    val servers: String,
    val features: List<String>,
    val highlighted: Boolean = false,
)
