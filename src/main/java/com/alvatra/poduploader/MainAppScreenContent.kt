/*
 * Maps the current Screen to its composable. Every screen gets the shared view model, and only the
 * screens that take them also get the context, the activity or the camera executor.
 */
package com.alvatra.poduploader

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import java.util.concurrent.ExecutorService

@OptIn(ExperimentalAnimationApi::class)
class MainAppScreenContent(
    private val viewModel: MainViewModel,
    private val context: Context,
    private val activity: ComponentActivity,
    private val cameraExecutor: ExecutorService
) {

    @Composable
    operator fun invoke(innerScope: AnimatedContentScope, targetScreen: Screen) {
        // A Screen type added later needs its own branch here before it can be shown.
        when (targetScreen) {
            is Screen.Login -> LoginScreen(viewModel)
            is Screen.Dashboard -> DashboardScreen(viewModel, context)
            is Screen.CameraView -> CameraViewScreen(viewModel, activity, cameraExecutor)
            is Screen.Preview -> PreviewScreen(viewModel, context)
            is Screen.Uploading -> UploadingScreen(viewModel)
            is Screen.Success -> SuccessScreen(viewModel)
        }
    }
}
