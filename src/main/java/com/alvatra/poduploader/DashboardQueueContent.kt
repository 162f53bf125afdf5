/*
 * Renders a queue of pods as rows in a lazy list: an instance is passed where a LazyListScope
 * lambda is expected, and invoking it adds one item per queue entry. Each row shows the waybill
 * number and recipient on the left and a PENDING badge on the right.
 */
package com.alvatra.poduploader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class DashboardQueueContent(
    val queue: List<QueuedPod>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // Items follow queue order, and an empty queue adds nothing; `it` is the current
        // QueuedPod.
        lazyListScope.items(queue) {
            // SpaceBetween pushes the text column to the start and the badge to the end;
            // background comes before padding, so the 10dp inset lies inside the tinted rounded
            // shape.
            Row(modifier = Modifier
                .fillMaxWidth()
                .background(Color.White.copy(alpha = 0.05f), RoundedCornerShape(8.dp))
                .padding(10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(text = it.waybillNumber, color = Color.White, fontWeight = FontWeight.Bold)
                    Text(text = "Recipient: ${it.recipient}",
                        color = Color(0xFF64748B),
                        fontSize = 11.sp)
                }
                // Clip comes before background so the tint follows the rounded corners.
                Box(modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF59E0B).copy(alpha = 0.15f))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart) {
                    // This label is fixed text and reads no status from the QueuedPod.
                    Text(text = "PENDING",
                        color = Color(0xFFF59E0B),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
