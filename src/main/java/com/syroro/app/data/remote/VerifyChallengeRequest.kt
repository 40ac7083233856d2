/*
 * Holds a single code string, marked serializable for kotlinx.serialization encoding.
 */
package com.syroro.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class VerifyChallengeRequest(val code: String)
