/*
 * Lists six fixed screen states as singleton objects, so a when over Screen can be exhaustive
 * without else.
 */
package com.alvatra.poduploader

sealed class Screen {
    object Login : Screen()
    object Dashboard : Screen()
    object CameraView : Screen()
    object Preview : Screen()
    object Uploading : Screen()
    object Success : Screen()
}
