/*
 * Stores a trimmed server URL from a settings dialog in shared preferences and closes the dialog,
 * or shows an error toast on empty input.
 */
package com.alvatra.poduploader

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class SaveServerUrlAction(
    val context: Context,
    val inputUrl: MutableState<String>,
    val showSettingsDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Trimming rejects whitespace-only input too, for example "  " becomes "".
        val url = inputUrl.value.trim()
        if (url.isNotEmpty()) {
            val settings = context.getSharedPreferences("px_offline_prefs", Context.MODE_PRIVATE)
            // apply writes asynchronously, so the toast and dialog close do not wait for the disk
            // write.
            settings.edit().putString("api_endpoint", url).apply()
            Toast.makeText(context, "Server URL updated successfully!", Toast.LENGTH_SHORT).show()
            showSettingsDialog.value = false
        } else {
            Toast.makeText(context, "URL cannot be empty.", Toast.LENGTH_SHORT).show()
        }
    }
}
