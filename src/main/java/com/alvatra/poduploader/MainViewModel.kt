package com.alvatra.poduploader

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MainViewModel : ViewModel() {
    /**
     * Starts on Login; only navigateTo changes the screen.
     */
    private val _currentScreen = MutableStateFlow<Screen>(Screen.Login)
    val currentScreen: StateFlow<Screen> = _currentScreen

    // App State variables
    var courierId = MutableStateFlow("PX-4820")
    var waybillNumber = MutableStateFlow("")
    /**
     * Null means no waybill data is held.
     */
    var validatedWaybillData = MutableStateFlow<WaybillData?>(null)
    var capturedImageUri = MutableStateFlow<Uri?>(null)
    var capturedImageFile = MutableStateFlow<File?>(null)
    /**
     * Default coordinates as decimal-degree strings until replaced.
     */
    var latitude = MutableStateFlow("28.6139")
    var longitude = MutableStateFlow("77.2090")

    // Delivery stats
    var statsDelivered = MutableStateFlow(8)
    var statsPending = MutableStateFlow(4)

    // Upload progress tracking
    var uploadPercentage = MutableStateFlow(0)
    var uploadStageText = MutableStateFlow("Compiling packages...")

    // Details of the last successful upload
    var lastSuccessWaybill = MutableStateFlow("")
    var lastSuccessRecipient = MutableStateFlow("")
    var lastSuccessTime = MutableStateFlow("")
    var lastSuccessRivigoStatus = MutableStateFlow<String?>(null)

    // Offline queue count reporting
    var offlineQueueCount = MutableStateFlow(0)

    fun navigateTo(screen: Screen) {
        _currentScreen.value = screen
    }

    /**
     * Reads the stored queue on each call, so call it after every queue change to keep the count
     * current.
     */
    fun updateQueueCount(context: Context) {
        offlineQueueCount.value = OfflineQueueManager.getQueue(context).size
    }

    /**
     * Moves one POD from pending to delivered. Pending is clamped at zero: pending 0 stays 0 while
     * delivered still rises by one.
     */
    fun recordDelivery() {
        statsDelivered.value += 1
        statsPending.value = maxOf(0, statsPending.value - 1)
    }
}
