/*
 * Exposes the news list as a StateFlow with load state, plus a suspend call to load it.
 */
package com.syroro.app.data

import com.syroro.app.domain.LoadState
import com.syroro.app.domain.NewsItem

import kotlinx.coroutines.flow.StateFlow

interface HomeRepository {
    val news: StateFlow<LoadState<List<NewsItem>>>
    suspend fun loadHome()
}
