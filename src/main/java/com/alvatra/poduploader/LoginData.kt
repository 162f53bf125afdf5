/*
 * Courier identity from a login reply. The token may be absent.
 */
package com.alvatra.poduploader

data class LoginData(
    val courierId: String,
    val name: String,
    val token: String? = null
)
