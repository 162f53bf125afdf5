/*
 * Click handler for the capture action. It cleans and checks the typed waybill, then sets the
 * shared isChecking flag and starts captureSubmit in the given coroutine scope. If the input is
 * rejected, it shows a toast instead. Because it implements () -> Unit, an instance can be passed
 * directly as an onClick lambda.
 */
package com.alvatra.poduploader

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CapturePodClick(
    private val context: Context,
    private val scope: CoroutineScope,
    private val waybillNumber: State<String>,
    private val isChecking: MutableState<Boolean>,
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        val cleanAwb = waybillNumber.value.trim().uppercase()
        // Accept "WB"-prefixed waybills or 10-digit Rivigo cnotes
        val isWayBill = cleanAwb.startsWith("WB") && cleanAwb.length >= 5
        val isRivigoId = cleanAwb.length == 10 && cleanAwb.all { it.isDigit() }
        // Example: " wb123 " becomes "WB123" and passes. "WB12" is too short, and a 9-digit number
        // fails both checks.
        if (cleanAwb.isNotEmpty() && (isWayBill || isRivigoId)) {
            // This handler never clears the flag; it hands it to captureSubmit along with the
            // cleaned waybill.
            isChecking.value = true
            scope.launch {
                captureSubmit(context, cleanAwb, viewModel, isChecking)
            }
        } else {
            Toast.makeText(context, "Waybill must start with 'WB' or be a 10-digit Rivigo cnote.", Toast.LENGTH_SHORT).show()
        }
    }
}
