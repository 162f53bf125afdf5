/*
 * Loads the saved API endpoint from private preferences into the given state, and uses the
 * built-in default when none has been stored.
 */
package com.alvatra.poduploader

import android.content.Context
import androidx.compose.runtime.MutableState

fun loadApiEndpoint(context: Context, currentEndpoint: MutableState<String>) {
    val sharedPrefs = context.getSharedPreferences("px_offline_prefs", Context.MODE_PRIVATE)
    val endpoint = sharedPrefs.getString("api_endpoint", "https://pod.courier.example")
    currentEndpoint.value = endpoint ?: "https://pod.courier.example"
}
