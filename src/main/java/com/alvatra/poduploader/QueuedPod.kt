/*
 * Bundles one queued record: waybill, recipient, address, local image path, coordinates as
 * strings, courier and timestamp.
 */
package com.alvatra.poduploader

data class QueuedPod(
    val id: String,
    val waybillNumber: String,
    val recipient: String,
    val address: String,
    val localImagePath: String,
    val latitude: String,
    val longitude: String,
    val courierId: String,
    val timestamp: String
)
