/*
 * Holds one waybill's status, recipient, address and cash-on-delivery value, all as non-null
 * strings.
 */
package com.alvatra.poduploader

data class WaybillData(
    val waybillNumber: String,
    val status: String,
    val recipient: String,
    val address: String,
    val cashOnDelivery: String
)
