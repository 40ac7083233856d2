/*
 * Serializable request body whose JSON object holds only the login string.
 */
package com.syroro.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PasswordParametersRequest(val login: String)
