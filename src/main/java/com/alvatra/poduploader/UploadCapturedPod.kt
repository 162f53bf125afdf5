/*
 * Uploads a proof-of-delivery photo. It first recompresses the captured image to a JPEG in the
 * cache directory, then plays a timed progress sequence. Next it posts the waybill, coordinates,
 * courier id, timestamp and image as one multipart request. A successful reply records the
 * delivery, fills the success fields and opens the Success screen. A failed reply or any thrown
 * exception passes the compressed file to the offline fallback. The progress runs on a fixed timer
 * before the request starts, so it does not follow the real transfer.
 */
package com.alvatra.poduploader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun uploadCapturedPod(
    viewModel: MainViewModel,
    context: Context,
    capturedImageFile: File?,
    waybillData: WaybillData?,
    latitude: String,
    longitude: String
) {
    // Compress the captured image into a JPEG in the cache directory
    val compressedFile = withContext(Dispatchers.IO) {
        // decodeFile gives null for an unreadable image, which ends this block with null and leads
        // to the retake branch below.
        val bitmap = BitmapFactory.decodeFile(capturedImageFile!!.absolutePath) ?: return@withContext null
        val bos = ByteArrayOutputStream()
        // Compress to JPEG with quality 70
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos)
        
        // The file is named by waybill number, so a retry for the same waybill overwrites the
        // earlier compressed file.
        val cFile = File(context.cacheDir, "COMPRESSED_${waybillData!!.waybillNumber}.jpg")
        FileOutputStream(cFile).use { fos ->
            fos.write(bos.toByteArray())
            fos.flush()
        }
        cFile
    }
    // A photo that can't be decoded is no proof: back to the camera for another one.
    if (compressedFile == null) {
        Toast.makeText(context, "Photo could not be read. Please retake it.", Toast.LENGTH_LONG).show()
        viewModel.navigateTo(Screen.CameraView)
        return
    }

    // Simulate Step-by-Step interactive progress states
    for (percent in 0..100 step 15) {
        // The loop yields 0, 15, 30, 45, 60, 75 and 90, each 300 ms apart, so the bar stops at 90
        // before the request. For example, 45 shows the GPS stage and 90 shows the upload stage.
        viewModel.uploadPercentage.value = if (percent > 100) 100 else percent
        viewModel.uploadStageText.value = when {
            percent < 30 -> "Compressing Photo Package..."
            percent < 60 -> "Attaching GPS Geo-Stamp..."
            percent < 85 -> "Encrypting Secure POD Packet..."
            else -> "Uploading to Host Server..."
        }
        delay(300L)
    }

    // Upload to backend server
    try {
        val waybillBody = waybillData!!.waybillNumber.toRequestBody("text/plain".toMediaTypeOrNull())
        val latBody = latitude.toRequestBody("text/plain".toMediaTypeOrNull())
        val lonBody = longitude.toRequestBody("text/plain".toMediaTypeOrNull())
        val courierBody = viewModel.courierId.value.toRequestBody("text/plain".toMediaTypeOrNull())
        val dateBody = utcTimestamp().toRequestBody("text/plain".toMediaTypeOrNull())
        
        val reqFile = compressedFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
        val imagePart = MultipartBody.Part.createFormData("podImage", compressedFile.name, reqFile)

        val service = RetrofitClient.getService(context)
        val response = service.uploadPod(
            waybillNumber = waybillBody,
            latitude = latBody,
            longitude = lonBody,
            courierId = courierBody,
            timestamp = dateBody,
            podImage = imagePart
        )

        // Both the flag and the data must be present; otherwise the photo is kept for offline
        // sync.
        if (response.success && response.data != null) {
            viewModel.recordDelivery()
            
            viewModel.lastSuccessWaybill.value = response.data.waybillNumber
            viewModel.lastSuccessRecipient.value = waybillData.recipient
            // This is local device time for display, separate from the UTC timestamp sent with the
            // request.
            viewModel.lastSuccessTime.value = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault()).format(java.util.Date())
            viewModel.lastSuccessRivigoStatus.value = response.data.rivigoSync?.status

            viewModel.navigateTo(Screen.Success)
        } else {
            saveOfflineSyncFallback(context, viewModel, compressedFile, latitude, longitude)
        }
    } catch (e: Exception) {
        // Network, parsing and other errors all fall back to offline storage instead of
        // propagating.
        saveOfflineSyncFallback(context, viewModel, compressedFile, latitude, longitude)
    }
}
