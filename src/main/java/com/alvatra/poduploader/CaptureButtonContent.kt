/*
 * Draws the inside of a row-based button. While the shared isChecking flag is true it shows a
 * small white spinner; otherwise it shows a play icon, a gap and the "Capture POD" label. Reading
 * isChecking.value here makes the content recompose whenever a click handler changes the flag.
 */
package com.alvatra.poduploader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.CaptureButtonContent(
    isChecking: MutableState<Boolean>
) {
    // CapturePodClick sets this flag before it launches captureSubmit, so the spinner appears as
    // soon as a valid waybill is accepted.
    if (isChecking.value) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White)
    } else {
        Icon(imageVector = Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(4.dp))
        Text("Capture POD", fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
