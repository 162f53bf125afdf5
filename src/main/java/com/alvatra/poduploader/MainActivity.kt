/*
 * Hosts the Compose UI and owns one single-thread executor for camera work. The executor is
 * created before setContent so the UI receives it, and it is shut down in onDestroy.
 */
package com.alvatra.poduploader

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : ComponentActivity() {
    lateinit var cameraExecutor: ExecutorService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        cameraExecutor = Executors.newSingleThreadExecutor()

        setContent {
            CourierAppTheme {
                MainAppContent(this, cameraExecutor)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Shutdown lets queued tasks finish but refuses new ones.
        cameraExecutor.shutdown()
    }
}
