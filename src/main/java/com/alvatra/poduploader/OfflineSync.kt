/*
 * Handles PODs that could not be uploaded. The fallback stores a POD in the offline queue with its
 * compressed image, coordinates and courier. The sync function sends the queued entries through
 * the same upload endpoint, in the view model's scope, and updates the queue count and the
 * delivered stats as it goes.
 */
package com.alvatra.poduploader

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Uploads the queued PODs oldest first and removes each one the server accepts; the first failure
 * stops the run and keeps it and the rest queued.
 */
fun triggerOfflineSyncBackground(context: Context, viewModel: MainViewModel) {
    val queue = OfflineQueueManager.getQueue(context)
    // An empty queue only shows a toast, and no coroutine is started.
    if (queue.isEmpty()) {
        Toast.makeText(context, "No queued PODs to sync.", Toast.LENGTH_SHORT).show()
        return
    }
    // The view model's scope keeps the run going after the queue sheet closes.
    viewModel.viewModelScope.launch {
        fun text(value: String) = value.toRequestBody("text/plain".toMediaTypeOrNull())
        var synced = 0
        var failure: String? = null
        // Iterates the snapshot read above while removing entries from the stored queue, so the
        // entry removeFirst drops has to be the one just uploaded.
        for (pod in queue) {
            try {
                val image = File(pod.localImagePath)
                val response = RetrofitClient.getService(context).uploadPod(
                    text(pod.waybillNumber), text(pod.latitude), text(pod.longitude), text(pod.courierId), text(pod.timestamp),
                    MultipartBody.Part.createFormData("podImage", image.name, image.asRequestBody("image/jpeg".toMediaTypeOrNull()))
                )
                // A refused upload stops the run just as a thrown exception does.
                if (!response.success) failure = response.error ?: "Upload refused"
            } catch (e: Exception) {
                // Falls back to the exception's class name when it has no message.
                failure = e.message ?: e.javaClass.simpleName
            }
            // Example: with three entries queued and the second failing, the first is removed and
            // counted, the loop stops, and the message reads Synced 1; sync stopped: followed by
            // the reason.
            if (failure != null) break
            OfflineQueueManager.removeFirst(context)
            synced++
            viewModel.recordDelivery()
            viewModel.updateQueueCount(context)
        }
        val message = if (failure == null) "Synced $synced queued PODs." else "Synced $synced; sync stopped: $failure"
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}

/**
 * Keeps a POD that could not be uploaded in the offline queue and returns to the Dashboard.
 */
fun saveOfflineSyncFallback(context: Context, viewModel: MainViewModel, compressedFile: File, latitude: String, longitude: String) {
    // Precondition: the view model holds validated waybill data; when it is null, !! throws
    // NullPointerException.
    val waybill = viewModel.validatedWaybillData.value!!
    // Each save gets a fresh random id, so queueing the same waybill twice gives two entries.
    OfflineQueueManager.saveToQueue(context, QueuedPod(
        id = UUID.randomUUID().toString(),
        waybillNumber = waybill.waybillNumber,
        recipient = waybill.recipient,
        address = waybill.address,
        localImagePath = compressedFile.absolutePath,
        latitude = latitude,
        longitude = longitude,
        courierId = viewModel.courierId.value,
        timestamp = utcTimestamp()
    ))
    viewModel.updateQueueCount(context)
    Toast.makeText(context, "Upload failed: POD saved to the offline queue.", Toast.LENGTH_LONG).show()
    viewModel.navigateTo(Screen.Dashboard)
}

/** The current time in the form the backend takes: ISO 8601 in UTC. */
fun utcTimestamp(): String =
    java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.getDefault()).apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(java.util.Date())
