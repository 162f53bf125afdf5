/*
 * Holds a success flag plus optional message and error text, either of which may be null.
 */
package com.alvatra.poduploader

data class TrackingResponse(
    val success: Boolean,
    val message: String?,
    val error: String?
)
