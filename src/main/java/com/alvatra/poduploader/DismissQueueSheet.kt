/*
 * Callable that hides the queue sheet by setting the shared showQueueSheet flag to false.
 */
package com.alvatra.poduploader

import androidx.compose.runtime.MutableState

internal class DismissQueueSheet(
    private val showQueueSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showQueueSheet.value = false
    }
}
