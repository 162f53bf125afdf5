/*
 * Draws the inside of the Update AWB button. While isChecking is true it shows a 20dp white
 * spinner; otherwise it shows a refresh icon, a 4dp gap and the bold label. UpdateAwbClick sets
 * this flag before its request and clears it in finally. Because the value is read here, the
 * button switches between its two states on recomposition.
 */
package com.alvatra.poduploader

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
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
internal fun RowScope.UpdateButtonContent(
    isChecking: MutableState<Boolean>
) {
    if (isChecking.value) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White)
    } else {
        Icon(imageVector = Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(4.dp))
        Text("Update AWB", fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
