/*
 * Top-level Compose content: a dark Material theme, and a host that shows the view model's current
 * screen through an animated transition, delegating the drawing of each screen to a content object
 * built once.
 */
package com.alvatra.poduploader

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.concurrent.ExecutorService

/**
 * Dark, since the screens draw white text.
 */
@Composable
fun CourierAppTheme(content: @Composable () -> Unit) {
    // Only primary, background and surface are set; every other color role keeps darkColorScheme's
    // default.
    MaterialTheme(
        colorScheme = darkColorScheme(primary = Color(0xFF3B82F6), background = Color(0xFF0F172A), surface = Color(0xFF1E293B)),
        content = content
    )
}

/**
 * Shows the current screen and reads the offline queue count once at start.
 */
@Composable
fun MainAppContent(activity: ComponentActivity, cameraExecutor: ExecutorService) {
    val viewModel: MainViewModel = viewModel()
    val currentScreen by viewModel.currentScreen.collectAsState()
    // remember has no keys, so the content object is built once per composition and keeps the
    // first activity and executor it was given.
    val screenContent = remember { MainAppScreenContent(viewModel, activity, activity, cameraExecutor) }

    LaunchedEffect(Unit) {
        viewModel.updateQueueCount(activity)
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // A change of currentScreen animates from the old screen to the new one; screenContent
        // receives the animation scope and the target screen.
        AnimatedContent(targetState = currentScreen, transitionSpec = AnimatedScreenTransition) { screen ->
            screenContent(this, screen)
        }
    }
}
