/*
 * Wraps a single status string, so equality and copy involve only that field.
 */
package com.alvatra.poduploader

data class RivigoSyncData(
    val status: String
)
