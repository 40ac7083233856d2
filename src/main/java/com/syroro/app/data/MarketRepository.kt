/*
 * Exposes the product list as a StateFlow with load state, plus a suspend call to load it.
 */
package com.syroro.app.data

import com.syroro.app.domain.LoadState
import com.syroro.app.domain.Product

import kotlinx.coroutines.flow.StateFlow

interface MarketRepository {
    val products: StateFlow<LoadState<List<Product>>>
    suspend fun loadProducts()
}
