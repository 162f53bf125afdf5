/*
 * Robolectric tests that drive the real activity through its Compose screens against a local
 * backend server, which PodBackend starts for each test. Helpers log in, submit waybills and hand
 * a photo to PodImageSavedCallback. until() advances the composition, the main looper and real
 * time together, so network calls on background threads can finish while their coroutines resume
 * on the main thread. Tests check screens, toasts, the offline queue and what the server logged or
 * stored; calling backend.after() partway through is how a test makes the server unreachable.
 */
package com.alvatra.poduploader

import android.Manifest
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import java.time.Instant
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Runs stubs/PodServer.java on a free loopback port for one test, as the README starts it. */
class PodBackend : ExternalResource() {
    /**
     * The directory the server writes uploaded images to; tests count the files in it.
     */
    val uploads: File = Files.createTempDirectory("pod-uploads").toFile()
    /**
     * Receives the server's stdout and stderr, which tests search for the requests it handled.
     */
    private val logFile = File.createTempFile("pod-backend", ".log")
    private var process: Process? = null
    var url = ""
    /**
     * Reads the whole file again on each access.
     */
    val log get() = logFile.readText()

    override fun before() {
        // Binding port 0 picks a free loopback port; the socket is closed again so the server can
        // bind that port number.
        val port = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        url = "http://127.0.0.1:$port"
        // Runs the server source with the current JVM's java launcher; because the path is
        // relative, tests must run with the module directory as the working directory.
        process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/PodServer.java", "$port", uploads.path)
            .redirectErrorStream(true).redirectOutput(logFile).start()
        // Polls up to 300 times at 50 ms, about 15 seconds in all, for the server's ready line in
        // the log.
        repeat(300) { if (log.contains("stand-in on")) return; Thread.sleep(50) }
        error("stub server did not start: $log")
    }

    /**
     * Public so a test can stop the server early; waitFor returns only once the process has ended,
     * and the second call JUnit makes afterwards finds nothing left to stop.
     */
    public override fun after() {
        process?.destroy()
        process?.waitFor()
    }
}

@RunWith(RobolectricTestRunner::class)
class PodUploaderTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val backend = PodBackend()
    private val activity get() = compose.activity
    private val viewModel get() = ViewModelProvider(activity)[MainViewModel::class.java]
    /**
     * The text of the most recent toast since the last reset, or null if there is none.
     */
    private val toast get() = ShadowToast.getTextOfLatestToast()

    /** Runs the composition's coroutines and the main looper, moving its clock on, until the condition holds. */
    private fun until(condition: () -> Boolean) {
        // At most 400 rounds of 100 ms of looper time each, about 40 seconds in all; the short
        // real sleep lets network and camera threads make progress between rounds.
        repeat(400) {
            if (condition()) return
            compose.waitForIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        // The message names the current screen and the last toast, to show where the flow stopped.
        throw AssertionError("condition not met on ${viewModel.currentScreen.value}, last toast: $toast")
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Unless pointApp is false, the saved endpoint is first set to the local server; commit()
     * writes synchronously, so the login request already uses it.
     */
    private fun logIn(password: String = "route42", pointApp: Boolean = true) {
        if (pointApp) activity.getSharedPreferences("px_offline_prefs", 0).edit().putString("api_endpoint", backend.url).commit()
        ShadowToast.reset()
        // Only the password is typed; the courier ID field keeps the value it was filled with at
        // first composition.
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Login").performClick()
        // Stops on either outcome, so a failed login also returns here and the caller checks which
        // outcome happened.
        until { viewModel.currentScreen.value == Screen.Dashboard || toast != null }
    }

    private fun submitWaybill(number: String, button: String = "Capture POD") {
        ShadowToast.reset()
        compose.onNodeWithText("Waybill / cnote").performTextInput(number)
        compose.onNodeWithText(button).performClick()
        // A screen change or a toast ends the wait, which covers both accepted and refused
        // waybills.
        until { viewModel.currentScreen.value != Screen.Dashboard || toast != null }
    }

    @Test
    fun startsOnLoginScreen() {
        compose.onNodeWithText("Courier Login").assertExists()
        compose.onNodeWithText("PX-4820").assertExists()
    }

    @Test
    fun goodLoginReachesDashboard() {
        logIn()
        assertTrue(shows("Courier PX-4820"))
    }

    @Test
    fun wrongPasswordStaysOnLoginWithServerError() {
        logIn(password = "nope")
        assertEquals("Invalid courier ID or password", toast)
        assertEquals(Screen.Login, viewModel.currentScreen.value)
    }

    @Test
    fun savedServerUrlIsUsedAndEmptyOneRefused() {
        compose.onNodeWithContentDescription("Server settings").performClick()
        val urlField = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        // Before anything is saved, the dialog shows the endpoint the app starts with.
        urlField.assertTextEquals("https://pod.courier.example")
        urlField.performTextClearance()
        compose.onNodeWithText("Save").performClick()
        assertEquals("URL cannot be empty.", toast)
        urlField.performTextInput(backend.url)
        compose.onNodeWithText("Save").performClick()
        assertEquals("Server URL updated successfully!", toast)
        // Nothing is written to the prefs here, so the login can only succeed through the URL
        // saved in the dialog.
        logIn(pointApp = false)
        assertEquals(Screen.Dashboard, viewModel.currentScreen.value)
    }

    @Test
    fun knownWaybillOpensCamera() {
        logIn()
        submitWaybill(" wb10001 ")
        assertEquals(Screen.CameraView, viewModel.currentScreen.value)
        // Surrounding spaces are removed and letters upper-cased before the number is stored.
        assertEquals("WB10001", viewModel.waybillNumber.value)
        assertEquals("Asha Verma", viewModel.validatedWaybillData.value?.recipient)
    }

    @Test
    fun malformedWaybillIsRefusedWithoutCallAndUnknownOneWithServerError() {
        logIn()
        submitWaybill("AB123")
        assertEquals("Waybill must start with 'WB' or be a 10-digit Rivigo cnote.", toast)
        // Refused without any waybill request reaching the server, which its log would show.
        assertFalse(backend.log.contains("/api/waybill"))
        // The field still holds the previous text, because it is bound to the view model.
        compose.onNodeWithText("AB123").performTextClearance()
        submitWaybill("WB99999")
        assertEquals("Waybill WB99999 not found", toast)
        assertEquals(Screen.Dashboard, viewModel.currentScreen.value)
    }

    @Test
    fun deliveredUpdateMovesStatsAndIsStored() {
        logIn()
        submitWaybill("WB10003", button = "Update AWB")
        assertEquals("AWB status updated to DELIVERED", toast)
        assertTrue(shows("Delivered: 9   Pending: 3"))
        assertTrue(backend.log.contains("STATUS WB10003 DELIVERED"))
    }

    private fun syncTwoQueuedPods(serverDown: Boolean = false) {
        for ((number, recipient) in listOf("WB10001" to "Asha Verma", "WB10002" to "Imran Sheikh")) {
            // 512 arbitrary bytes, not a real JPEG, are enough for the upload.
            val photo = File(activity.cacheDir, "COMPRESSED_$number.jpg").apply { writeBytes(ByteArray(512) { it.toByte() }) }
            OfflineQueueManager.saveToQueue(activity, QueuedPod(number, number, recipient, "addr", photo.path, "12.9", "77.5", "PX-4820", "t"))
        }
        logIn()
        compose.onNodeWithText("Offline queue", substring = true).performClick()
        compose.onNodeWithText("Recipient: Asha Verma").assertExists()
        compose.onNodeWithText("Recipient: Imran Sheikh").assertExists()
        // Stopping the server before Sync makes the first upload fail.
        if (serverDown) backend.after()
        compose.onNodeWithText("Sync now").performClick()
        until { toast != null }
    }

    @Test
    fun syncUploadsQueuedPodsAndEmptiesQueue() {
        syncTwoQueuedPods()
        assertEquals("Synced 2 queued PODs.", toast)
        assertEquals(0, OfflineQueueManager.getQueue(activity).size)
        assertTrue(shows("Offline queue: 0"))
        assertEquals(2, backend.uploads.list()!!.size)
        assertTrue(backend.log.contains("POD WB10002 at 12.9,77.5 by PX-4820"))
    }

    @Test
    fun syncWithServerDownKeepsQueue() {
        syncTwoQueuedPods(serverDown = true)
        assertTrue(toast.startsWith("Synced 0; sync stopped"))
        // Both entries stay queued, in their original order.
        assertEquals(listOf("WB10001", "WB10002"), OfflineQueueManager.getQueue(activity).map { it.waybillNumber })
    }

    @Test
    fun cameraScreenReportsMissingCamera() {
        // With permission the preview tries to bind, and Robolectric offers no camera, so the
        // no-camera toast has to appear.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        logIn()
        submitWaybill("WB10002")
        until { toast?.startsWith("No camera available") == true }
        // CameraX is a process-wide singleton: shut it down for the next test.
        val shutdown = ProcessCameraProvider.getInstance(activity).get().shutdownAsync()
        until { shutdown.isDone }
    }

    /** What the device does after the shutter: a photo file and CameraX's saved-image callback. */
    private fun uploadPhotoOf(waybill: String, latitude: Double, longitude: Double, serverDown: Boolean = false) {
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        logIn()
        submitWaybill(waybill)
        // The fix is set before Preview opens, because Preview reads the last known location once,
        // when it enters the composition.
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; this.longitude = longitude })
        val photo = File(activity.cacheDir, "POD_test.jpg")
        // A real JPEG, so Preview can decode and show it.
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val callback = PodImageSavedCallback(viewModel, activity, photo)
        // Calls the callback on the camera executor, as CameraX would, and waits for it to finish.
        activity.cameraExecutor.submit { callback.onImageSaved(ImageCapture.OutputFileResults(null)) }.get()
        // Coordinates on screen mean the fix was read, which also enables Upload.
        until { shows("GPS: $latitude, $longitude") }
        if (serverDown) backend.after()
        compose.onNodeWithText("Upload").performClick()
        until { viewModel.currentScreen.value == Screen.Success || viewModel.currentScreen.value == Screen.Dashboard }
    }

    @Test
    fun uploadedPodReachesSuccessAndServer() {
        val zone = TimeZone.getDefault()
        // A non-UTC default zone checks that the sent timestamp stays UTC whatever the device
        // zone; the old zone is restored even when the upload fails.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try { uploadPhotoOf("4820011234", 12.97, 77.59) } finally { TimeZone.setDefault(zone) }
        // Takes the timestamp from the server log; it must parse as an Instant and lie within a
        // minute of now.
        val taken = Instant.parse(Regex("taken (\\S+)").find(backend.log)!!.groupValues[1])
        assertTrue(Duration.between(taken, Instant.now()).abs() < Duration.ofMinutes(1))
        // A ten-digit number is accepted as well as the WB form.
        assertTrue(shows("Waybill: 4820011234"))
        assertTrue(shows("Recipient: Karan Mehta"))
        assertTrue(shows("Cnote sync: SYNCED"))
        assertTrue(backend.log.contains("POD 4820011234 at 12.97,77.59 by PX-4820"))
        assertEquals(1, backend.uploads.list()!!.size)
    }

    @Test
    fun failedUploadLandsInOfflineQueue() {
        uploadPhotoOf("WB10002", 19.07, 72.87, serverDown = true)
        // single() fails unless exactly one POD was queued.
        val queued = OfflineQueueManager.getQueue(activity).single()
        assertEquals(listOf("WB10002", "Imran Sheikh", "19.07", "72.87"), listOf(queued.waybillNumber, queued.recipient, queued.latitude, queued.longitude))
        assertTrue(File(queued.localImagePath).exists())
        assertTrue(shows("Offline queue: 1"))
    }
}
