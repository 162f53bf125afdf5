/*
 * Sends the selected tracking status for a validated waybill to the server. After the same
 * WB-prefix or 10-digit check, it sets isChecking and launches a coroutine that calls
 * updateTracking with a two-entry map. It then toasts the outcome, and when a DELIVERED update
 * succeeds it records a delivery on the view model. The finally block clears isChecking after
 * success, server error or exception alike, so the button always leaves its spinner state.
 */
package com.alvatra.poduploader

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UpdateAwbClick(
    private val context: Context,
    private val scope: CoroutineScope,
    private val waybillNumber: State<String>,
    private val isChecking: MutableState<Boolean>,
    private val viewModel: MainViewModel,
    private val selectedStatus: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val cleanAwb = waybillNumber.value.trim().uppercase()
        // Accept "WB"-prefixed waybills or 10-digit Rivigo cnotes
        val isWayBill = cleanAwb.startsWith("WB") && cleanAwb.length >= 5
        val isRivigoId = cleanAwb.length == 10 && cleanAwb.all { it.isDigit() }
        if (cleanAwb.isNotEmpty() && (isWayBill || isRivigoId)) {
            isChecking.value = true
            scope.launch {
                // Read once, so the toast and counters follow the status sent even if the
                // selection changes during the request.
                val status = selectedStatus.value
                try {
                    val response = RetrofitClient.getService(context).updateTracking(
                        mapOf("waybillNumber" to cleanAwb, "status" to status)
                    )
                    if (response.success) {
                        Toast.makeText(context, "AWB status updated to $status", Toast.LENGTH_SHORT).show()
                        if (status == "DELIVERED") {
                            viewModel.recordDelivery()
                        }
                    } else {
                        // A failed response that carries no error text falls back to a generic
                        // message.
                        Toast.makeText(context, response.error ?: "Update failed", Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    // Any exception thrown by the call is shown with its message, and the finally
                    // block still runs.
                    Toast.makeText(context, "Error updating status: ${e.message}", Toast.LENGTH_LONG).show()
                } finally {
                    isChecking.value = false
                }
            }
        } else {
            Toast.makeText(context, "Waybill must start with 'WB' or be a 10-digit Rivigo cnote.", Toast.LENGTH_SHORT).show()
        }
    }
}
