/*
 * Handles a location result for the preview by writing any fix as text coordinates into the view
 * model, then ending the retrieving state even when no fix arrived.
 */
package com.alvatra.poduploader

import android.location.Location
import androidx.compose.runtime.MutableState

class PreviewLocationCallback(
    private val viewModel: MainViewModel,
    private val retrievingGPS: MutableState<Boolean>
) : (Location?) -> Unit {
    override fun invoke(loc: Location?) {
        loc?.let {
            viewModel.latitude.value = it.latitude.toString()
            viewModel.longitude.value = it.longitude.toString()
        }
        retrievingGPS.value = false
    }
}
