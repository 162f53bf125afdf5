/*
 * Compose screens for taking, checking and uploading a POD photo. The camera screen binds a
 * CameraX preview and capture use case to the activity and writes each shot to a new cache file.
 * PodImageSavedCallback then stores that file and its Uri in MainViewModel and switches to
 * Preview. Preview decodes the photo, reads a last known GPS fix and starts the upload in the view
 * model's scope. The Uploading and Success screens only render view-model state, and screens
 * change only through navigateTo.
 */
package com.alvatra.poduploader

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.LocationManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.launch

@Composable
fun CameraViewScreen(viewModel: MainViewModel, activity: ComponentActivity, cameraExecutor: ExecutorService) {
    // Checked once, when the screen first composes; after that only the launcher callback changes
    // it.
    val hasPermission = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    // Stores the user's answer; a denial keeps Take Photo disabled and the preview hidden until
    // the screen is composed again.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { hasPermission.value = it }
    // Asks once per entry into the composition, and only if the permission was missing at that
    // point.
    LaunchedEffect(Unit) {
        if (!hasPermission.value) permissionLauncher.launch(Manifest.permission.CAMERA)
    }
    // One use case kept across recompositions, so the instance the preview factory binds is the
    // same one the button shoots with.
    val imageCapture = remember { ImageCapture.Builder().build() }

    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { viewModel.navigateTo(Screen.Dashboard) }) { Text("Back") }
            // Each shot goes to a new cache file named from the millisecond clock, as
            // POD_<millis>.jpg, and gets its own callback, so the callback knows which file it
            // reports.
            Button(enabled = hasPermission.value, onClick = {
                val photoFile = File(activity.cacheDir, "POD_${System.currentTimeMillis()}.jpg")
                imageCapture.takePicture(ImageCapture.OutputFileOptions.Builder(photoFile).build(), cameraExecutor,
                    PodImageSavedCallback(viewModel, activity, photoFile))
            }) { Text("Take Photo") }
        }
        // Without permission the column stops here, so the preview and its camera binding are
        // never created; the button row above is still drawn.
        if (!hasPermission.value) {
            Text("Camera permission is needed to capture the POD.")
            return@Column
        }
        AndroidView(modifier = Modifier.fillMaxWidth().weight(1f), factory = { ctx ->
            PreviewView(ctx).also { previewView ->
                val providerFuture = ProcessCameraProvider.getInstance(ctx)
                // The listener runs on the main executor, where CameraX binding has to happen.
                providerFuture.addListener({
                    try {
                        val preview = Preview.Builder().build().also { it.surfaceProvider = previewView.surfaceProvider }
                        val provider = providerFuture.get()
                        // Releases anything still bound, such as use cases from an earlier visit
                        // to this screen, before binding this preview and capture pair.
                        provider.unbindAll()
                        // The camera follows the activity's lifecycle rather than this
                        // composable's.
                        provider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture)
                    } catch (e: Exception) {
                        // A failure in getting the provider or in binding, for example on a device
                        // with no back camera, ends up as this toast.
                        Toast.makeText(ctx, "No camera available: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }, ContextCompat.getMainExecutor(ctx))
            }
        })
    }
}

/**
 * What CameraX calls on the camera executor once the shutter's photo is written to photoFile.
 */
class PodImageSavedCallback(
    private val viewModel: MainViewModel,
    private val context: Context,
    private val photoFile: File
) : ImageCapture.OnImageSavedCallback {
    /**
     * Stores the file and Uri before navigating, so Preview finds them when it first composes;
     * when CameraX gives no saved Uri, a file Uri is built from photoFile.
     */
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        viewModel.capturedImageFile.value = photoFile
        viewModel.capturedImageUri.value = outputFileResults.savedUri ?: Uri.fromFile(photoFile)
        viewModel.navigateTo(Screen.Preview)
    }

    override fun onError(exception: ImageCaptureException) {
        // Posted to the main thread, because this callback runs on the camera executor.
        ContextCompat.getMainExecutor(context).execute {
            Toast.makeText(context, "Capture failed: ${exception.message}", Toast.LENGTH_LONG).show()
        }
    }
}

@Composable
fun PreviewScreen(viewModel: MainViewModel, context: Context) {
    val imageFile = viewModel.capturedImageFile.collectAsState()
    val waybill = viewModel.validatedWaybillData.collectAsState()
    val latitude = viewModel.latitude.collectAsState()
    val longitude = viewModel.longitude.collectAsState()
    // Starts true, which keeps Upload disabled and shows the waiting text; PreviewLocationCallback
    // is the only code handed this state.
    val retrievingGPS = remember { mutableStateOf(true) }
    // Decoded again only when the captured file changes, as after a retake; decodeFile returns
    // null for an unreadable file, and then no image is drawn.
    val bitmap = remember(imageFile.value) { imageFile.value?.let { BitmapFactory.decodeFile(it.absolutePath) } }

    // A lambda, so the permission is checked anew on each call, including right after the request
    // dialog.
    val hasLocationPermission = {
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }
    // Uses only the last known GPS fix and never asks for a new one; the callback gets null when
    // permission is missing, there is no LocationManager or no fix is known.
    val readLastLocation = {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        PreviewLocationCallback(viewModel, retrievingGPS)(
            if (hasLocationPermission()) locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER) else null
        )
    }
    // The granted flag is ignored because readLastLocation checks the permission itself, so a
    // denial still reaches the callback, as null.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { readLastLocation() }
    LaunchedEffect(Unit) {
        if (hasLocationPermission()) readLastLocation() else permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        bitmap?.let {
            Image(bitmap = it.asImageBitmap(), contentDescription = "POD photo", modifier = Modifier.fillMaxWidth().weight(1f))
        }
        waybill.value?.let {
            Text("Waybill: ${it.waybillNumber}", fontWeight = FontWeight.Bold)
            Text("Recipient: ${it.recipient}")
            Text("Address: ${it.address}")
            Text("Cash on delivery: ${it.cashOnDelivery}")
        }
        Text(if (retrievingGPS.value) "Retrieving GPS..." else "GPS: ${latitude.value}, ${longitude.value}")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { viewModel.navigateTo(Screen.CameraView) }) { Text("Retake") }
            // Navigates first, then uploads the values the states hold at the moment of the click.
            Button(enabled = !retrievingGPS.value, onClick = {
                viewModel.navigateTo(Screen.Uploading)
                // The view model's scope outlives this screen, which leaves as the upload starts.
                viewModel.viewModelScope.launch {
                    uploadCapturedPod(viewModel, context, imageFile.value, waybill.value, latitude.value, longitude.value)
                }
            }) { Text("Upload") }
        }
    }
}

@Composable
fun UploadingScreen(viewModel: MainViewModel) {
    val percentage = viewModel.uploadPercentage.collectAsState()
    Column(modifier = Modifier.padding(32.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Uploading POD ${percentage.value}%", fontWeight = FontWeight.Bold)
        // Maps the 0 to 100 percentage to the indicator's 0 to 1 range; for example, 45 becomes
        // 0.45.
        LinearProgressIndicator(progress = { percentage.value / 100f }, modifier = Modifier.fillMaxWidth())
        Text(viewModel.uploadStageText.collectAsState().value)
    }
}

@Composable
fun SuccessScreen(viewModel: MainViewModel) {
    val rivigoStatus = viewModel.lastSuccessRivigoStatus.collectAsState()
    Column(modifier = Modifier.padding(32.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("POD Delivered", fontWeight = FontWeight.Bold)
        Text("Waybill: ${viewModel.lastSuccessWaybill.collectAsState().value}")
        Text("Recipient: ${viewModel.lastSuccessRecipient.collectAsState().value}")
        Text("Uploaded at ${viewModel.lastSuccessTime.collectAsState().value}")
        // The sync line appears only when the view model holds a status.
        rivigoStatus.value?.let { Text("Cnote sync: $it") }
        Button(onClick = { viewModel.navigateTo(Screen.Dashboard) }) { Text("Next Delivery") }
    }
}
