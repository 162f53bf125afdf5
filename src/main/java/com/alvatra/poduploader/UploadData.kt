/*
 * Describes an upload by waybill, filename and time; the sync status is null when not passed.
 */
package com.alvatra.poduploader

data class UploadData(
    val waybillNumber: String,
    val filename: String,
    val uploadedAt: String,
    val rivigoSync: RivigoSyncData? = null
)
