package com.syroro.app.data

/**
 * Один фасад, через который UI общается с данными.
 */
interface SyroroRepository :
    HomeRepository,
    FeedRepository,
    ProfileRepository,
    MarketRepository,
    VpnRepository,
    AdminRepository {
    /**
     * The demo implementation returns immediately without reloading any section.
     */
    suspend fun refreshAll()
}
