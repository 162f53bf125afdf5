/*
 * Click handler that first closes the queue sheet by clearing its flag. It then calls
 * triggerOfflineSyncBackground with the context and the view model.
 */
package com.alvatra.poduploader

import android.content.Context
import androidx.compose.runtime.MutableState

internal class OfflineSyncClick(
    private val context: Context,
    private val viewModel: MainViewModel,
    private val showQueueSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showQueueSheet.value = false
        triggerOfflineSyncBackground(context, viewModel)
    }
}
