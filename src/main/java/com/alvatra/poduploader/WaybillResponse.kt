/*
 * Keeps the success flag apart from whether the waybill exists, with nullable data and error.
 */
package com.alvatra.poduploader

data class WaybillResponse(
    val success: Boolean,
    val exists: Boolean,
    val data: WaybillData?,
    val error: String?
)
