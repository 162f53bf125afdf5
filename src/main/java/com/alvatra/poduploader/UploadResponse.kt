/*
 * Pairs a success flag with nullable message, UploadData payload and error text.
 */
package com.alvatra.poduploader

data class UploadResponse(
    val success: Boolean,
    val message: String?,
    val data: UploadData?,
    val error: String?
)
