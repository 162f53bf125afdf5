/*
 * Login and Dashboard screens with their helpers. LoginScreen sends the trimmed ID and the
 * password; on success it stores the courier ID the server returns and opens the Dashboard. The
 * Dashboard edits the waybill number directly in MainViewModel, keeps the chosen status and busy
 * flags in local state, and hands them to the two click handlers. captureSubmit is the step that
 * fills validatedWaybillData and opens the camera. TitleRow adds the Server URL dialog to both
 * screens, and a bottom sheet lists the offline queue and starts a sync.
 */
package com.alvatra.poduploader

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(viewModel: MainViewModel) {
    val context = LocalContext.current
    // This scope is cancelled when LoginScreen leaves the composition, which also cancels a login
    // still in flight.
    val scope = rememberCoroutineScope()
    // Copied from the view model once, so later changes there do not refill the field.
    val courierId = remember { mutableStateOf(viewModel.courierId.value) }
    val password = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }

    Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TitleRow("Courier Login", context)
        OutlinedTextField(value = courierId.value, onValueChange = { courierId.value = it },
            label = { Text("Courier ID") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = password.value, onValueChange = { password.value = it },
            label = { Text("Password") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation())
        // Only the ID is trimmed; the password goes out exactly as typed, and an empty value in
        // either field stops the click before any request.
        Button(enabled = !isLoading.value, modifier = Modifier.fillMaxWidth(), onClick = {
            val id = courierId.value.trim()
            if (id.isEmpty() || password.value.isEmpty()) {
                Toast.makeText(context, "Enter your courier ID and password.", Toast.LENGTH_SHORT).show()
                return@Button
            }
            isLoading.value = true
            scope.launch {
                try {
                    val response = RetrofitClient.getService(context).login(mapOf("courierId" to id, "password" to password.value))
                    // Needs both success and data; otherwise the server's error text is shown, or
                    // a generic one when the server sends none.
                    if (response.success && response.data != null) {
                        // Stores the ID the server returns, not the one typed.
                        viewModel.courierId.value = response.data.courierId
                        viewModel.navigateTo(Screen.Dashboard)
                    } else {
                        Toast.makeText(context, response.error ?: "Login failed", Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(context, "Login error: ${e.message}", Toast.LENGTH_LONG).show()
                } finally {
                    // Runs after success, refusal or exception, so the button is re-enabled in
                    // each case.
                    isLoading.value = false
                }
            }
        }) {
            if (isLoading.value) CircularProgressIndicator(modifier = Modifier.size(20.dp)) else Text("Login")
        }
    }
}

/**
 * The order the menu shows; the Dashboard preselects the last entry.
 */
private val deliveryStatuses = listOf("PICKED_UP", "IN_TRANSIT", "OUT_FOR_DELIVERY", "DELIVERED")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(viewModel: MainViewModel, context: Context) {
    val scope = rememberCoroutineScope()
    val waybillNumber = viewModel.waybillNumber.collectAsState()
    val isChecking = remember { mutableStateOf(false) }
    val isUpdating = remember { mutableStateOf(false) }
    // Local state, so the choice returns to DELIVERED whenever the Dashboard is composed anew.
    val selectedStatus = remember { mutableStateOf("DELIVERED") }
    val statusMenuOpen = remember { mutableStateOf(false) }
    val showQueueSheet = remember { mutableStateOf(false) }

    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TitleRow("Courier ${viewModel.courierId.collectAsState().value}", context)
        Text("Delivered: ${viewModel.statsDelivered.collectAsState().value}   Pending: ${viewModel.statsPending.collectAsState().value}")
        OutlinedButton(onClick = { showQueueSheet.value = true }) {
            Text("Offline queue: ${viewModel.offlineQueueCount.collectAsState().value}")
        }
        // Typing writes directly into the view model, so the text outlives the Dashboard, and
        // captureSubmit can replace it with the number it validated.
        OutlinedTextField(value = waybillNumber.value, onValueChange = { viewModel.waybillNumber.value = it },
            label = { Text("Waybill / cnote") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Box {
            OutlinedButton(onClick = { statusMenuOpen.value = true }) { Text("Status: ${selectedStatus.value}") }
            DropdownMenu(expanded = statusMenuOpen.value, onDismissRequest = { statusMenuOpen.value = false }) {
                deliveryStatuses.forEach { status ->
                    DropdownMenuItem(text = { Text(status) }, onClick = {
                        selectedStatus.value = status
                        statusMenuOpen.value = false
                    })
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each button gets its own busy flag, and only Update AWB also receives the chosen
            // status.
            Button(onClick = CapturePodClick(context, scope, waybillNumber, isChecking, viewModel), modifier = Modifier.weight(1f)) {
                CaptureButtonContent(isChecking)
            }
            Button(onClick = UpdateAwbClick(context, scope, waybillNumber, isUpdating, viewModel, selectedStatus), modifier = Modifier.weight(1f)) {
                UpdateButtonContent(isUpdating)
            }
        }
    }

    if (showQueueSheet.value) {
        // The same handler type serves both swipe-away and the Close button.
        ModalBottomSheet(onDismissRequest = DismissQueueSheet(showQueueSheet)) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp),
                    content = DashboardQueueContent(remember { OfflineQueueManager.getQueue(context) }))
                Row {
                    Button(onClick = OfflineSyncClick(context, viewModel, showQueueSheet)) { Text("Sync now") }
                    TextButton(onClick = DismissQueueSheet(showQueueSheet)) { Text("Close") }
                }
            }
        }
    }
}

/**
 * A screen's title with the settings control that opens the Server URL dialog.
 */
@Composable
private fun TitleRow(title: String, context: Context) {
    // Each TitleRow keeps its own dialog flag, and the dialog branch leaves the composition when
    // the dialog closes.
    val showSettingsDialog = remember { mutableStateOf(false) }
    Row {
        Text(title, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        IconButton(onClick = { showSettingsDialog.value = true }) {
            Icon(Icons.Default.Settings, contentDescription = "Server settings")
        }
    }
    if (showSettingsDialog.value) {
        val inputUrl = remember { mutableStateOf("") }
        // Keyed on Unit but inside the dialog branch, so it runs on each opening and reloads the
        // saved URL, dropping unsaved edits; until it runs, the field is empty.
        LaunchedEffect(Unit) {
            loadApiEndpoint(context, inputUrl)
        }
        AlertDialog(
            onDismissRequest = { showSettingsDialog.value = false },
            title = { Text("Server URL") },
            text = { OutlinedTextField(value = inputUrl.value, onValueChange = { inputUrl.value = it }, singleLine = true) },
            confirmButton = { TextButton(onClick = SaveServerUrlAction(context, inputUrl, showSettingsDialog)) { Text("Save") } },
            dismissButton = { TextButton(onClick = { showSettingsDialog.value = false }) { Text("Cancel") } }
        )
    }
}

/**
 * Opens the camera for a waybill that the server knows; clears isChecking whatever the outcome.
 */
suspend fun captureSubmit(context: Context, cleanAwb: String, viewModel: MainViewModel, isChecking: MutableState<Boolean>) {
    try {
        // Sends cleanAwb unchanged, and the same string is what the view model stores on success.
        val response = RetrofitClient.getService(context).validateWaybill(mapOf("waybillNumber" to cleanAwb))
        // A waybill counts as known only when exists is true and data is present; otherwise the
        // server's error is shown, or a not-found message naming the number.
        if (response.exists && response.data != null) {
            viewModel.waybillNumber.value = cleanAwb
            viewModel.validatedWaybillData.value = response.data
            // Number and data are stored before navigating, so the camera and Preview screens find
            // them.
            viewModel.navigateTo(Screen.CameraView)
        } else {
            Toast.makeText(context, response.error ?: "Waybill $cleanAwb not found", Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Error validating waybill: ${e.message}", Toast.LENGTH_LONG).show()
    } finally {
        isChecking.value = false
    }
}
