/*
 * Login reply with a success flag and nullable data and error text.
 */
package com.alvatra.poduploader

data class LoginResponse(
    val success: Boolean,
    val data: LoginData?,
    val error: String?
)
