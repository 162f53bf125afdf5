/*
 * Defines the single transition for every screen change: the new screen slides in from a full
 * width on the right while fading in, and the old one slides a full width left while fading out.
 */
package com.alvatra.poduploader

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith

@OptIn(ExperimentalAnimationApi::class)
val AnimatedScreenTransition: AnimatedContentTransitionScope<Screen>.() -> ContentTransform = {
    (slideInHorizontally(initialOffsetX = { it }) + fadeIn()) togetherWith
            (slideOutHorizontally(targetOffsetX = { -it }) + fadeOut())
}
