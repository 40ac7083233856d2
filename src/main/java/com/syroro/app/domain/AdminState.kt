/*
 * Groups four lists of AdminRecord rows; each defaults to empty, so AdminState() starts with no
 * records.
 */
package com.syroro.app.domain

data class AdminState(
    val dashboard: List<AdminRecord> = emptyList(),
    val users: List<AdminRecord> = emptyList(),
    val purchases: List<AdminRecord> = emptyList(),
    val products: List<AdminRecord> = emptyList()
)
