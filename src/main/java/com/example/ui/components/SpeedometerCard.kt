/*
 * Renders the speed test card from one SpeedTestState snapshot and the isTestingPing flag, and
 * sends taps back only through the three callbacks, so it keeps no state of its own. The isRunning
 * flag decides the running layout: while a test runs the card shows the gauge, a progress bar and
 * a stop button, and otherwise a start button. The phase label, server lines, result rows, status
 * text and ping button render in every phase. Gauge chooses a scale for the live speed and draws
 * it as an arc, ResultRow lays out one labelled value with an optional peak line, and mbps formats
 * every speed figure.
 */
package com.example.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.model.SpeedTestState
import com.example.ui.theme.DarkCardBorder
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.SpeedGreen
import com.example.ui.theme.TurboAmber
import java.util.Locale

/**
 * The fixed US locale keeps the decimal separator a dot whatever the device locale, so 12.5f
 * always reads "12.50 Mbps" and never "12,50 Mbps"; two decimals are always printed.
 */
private fun mbps(value: Float): String = String.format(Locale.US, "%.2f Mbps", value)

/**
 * The internet speed test: start, live phase / gauge / progress / server while running with STOP
 * TEST, the results (download and upload with peaks, ping, jitter) and a ping-only test.
 */
@Composable
fun SpeedometerCard(
    state: SpeedTestState,
    isTestingPing: Boolean,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onPingTest: () -> Unit
) {
    // The testTag strings used throughout are how Compose UI tests find these nodes, so changing
    // one changes what such a lookup matches.
    Card(
        modifier = Modifier.fillMaxWidth().testTag("speedometer_card"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = state.phase.label,
                modifier = Modifier.testTag("speed_phase"),
                color = ElectricCyan,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            // The gauge and progress bar show only while a test runs. Progress is clamped to 0..1,
            // so a value such as 1.2 draws a full bar and -0.1 draws an empty one.
            if (state.isRunning) {
                Gauge(state.currentGaugeMbps)
                LinearProgressIndicator(
                    progress = { state.progress.coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().testTag("speed_progress"),
                    color = ElectricCyan
                )
            }

            Text(
                text = state.serverName,
                modifier = Modifier.testTag("speed_server_name"),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
            // Latency is appended only when it is above 0, so 0 or a negative value shows the
            // provider alone; provider "X" with 42 ms reads "X • 42 ms".
            Text(
                text = if (state.serverLatencyMs > 0) "${state.serverProvider} • ${state.serverLatencyMs} ms" else state.serverProvider,
                modifier = Modifier.testTag("speed_server_provider"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )

            // Stop or start is shown, never both, and the same isRunning flag that controls the
            // gauge picks which one, so the button flips on the same state change.
            if (state.isRunning) {
                Button(
                    onClick = onStop,
                    modifier = Modifier.fillMaxWidth().testTag("speed_stop_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    content = ComposableSingletonsSpeedometerCard.stopButtonContent
                )
            } else {
                Button(
                    onClick = onStart,
                    modifier = Modifier.fillMaxWidth().testTag("speed_start_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = ElectricCyan)
                ) {
                    Text(text = "START TEST", fontWeight = FontWeight.Bold)
                }
            }

            // Each of the four result rows shows whatever values the state holds at that moment.
            // Download and upload pass a peak line; ping and jitter pass null, so ResultRow leaves
            // the peak text out.
            ResultRow("Download", mbps(state.downloadMbps), "Peak ${mbps(state.peakDownloadMbps)}", "download_result", ElectricCyan)
            ResultRow("Upload", mbps(state.uploadMbps), "Peak ${mbps(state.peakUploadMbps)}", "upload_result", TurboAmber)
            ResultRow("Ping", "${state.pingMs} ms", null, "ping_result", SpeedGreen)
            ResultRow("Jitter", "${state.jitterMs} ms", null, "jitter_result", SpeedGreen)

            Text(
                text = state.statusMessage,
                modifier = Modifier.testTag("speed_status"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The error line is added only when errorMessage is non-null and sits below the status
            // text.
            state.errorMessage?.let { error ->
                Text(text = error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }

            // While isTestingPing is true the button is disabled and a small spinner is placed
            // before the label, so no second ping test can start here until the caller clears the
            // flag.
            OutlinedButton(
                onClick = onPingTest,
                modifier = Modifier.fillMaxWidth().testTag("ping_test_button"),
                enabled = !isTestingPing
            ) {
                if (isTestingPing) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text("Ping Test")
            }
        }
    }
}

/** A 240-degree arc filled in proportion to the current speed on a 100 / 500 / 1000 Mbps scale. */
@Composable
private fun Gauge(currentMbps: Float) {
    // The scale is the first of 100, 500 or 1000 that the speed does not exceed: 80 Mbps uses 100,
    // 320 uses 500 and 700 uses 1000. Above 1000 the speed itself becomes the scale, so 1500 fills
    // the whole arc.
    val scale = listOf(100f, 500f, 1000f).firstOrNull { currentMbps <= it } ?: currentMbps
    // With 320 Mbps the fraction is 320 / 500 = 0.64. A negative speed takes scale 100 and clamps
    // to 0. A NaN speed fails every comparison, becomes its own scale and then fails scale > 0, so
    // the fraction falls back to 0.
    val fraction = if (scale > 0f) (currentMbps / scale).coerceIn(0f, 1f) else 0f
    Box(modifier = Modifier.size(180.dp).testTag("speed_gauge"), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.size(160.dp)) {
            val stroke = Stroke(width = 14.dp.toPx(), cap = StrokeCap.Round)
            // Both arcs start at 150 degrees. The track always sweeps the full 240 degrees, and
            // the cyan arc sweeps 240 × fraction on top of it, so 0.64 gives about 153.6 degrees.
            drawArc(color = DarkCardBorder, startAngle = 150f, sweepAngle = 240f, useCenter = false, style = stroke)
            drawArc(color = ElectricCyan, startAngle = 150f, sweepAngle = 240f * fraction, useCenter = false, style = stroke)
        }
        // The number drawn over the arc is the raw speed in the same mbps format as the result
        // rows, whichever scale is chosen.
        Text(
            text = mbps(currentMbps),
            modifier = Modifier.testTag("speed_gauge_value"),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

/**
 * One result line: the label takes all spare width through weight(1f), which pushes the value
 * column to the right edge. The peak text's tag is the value's tag plus "_peak", for example
 * download_result_peak.
 */
@Composable
private fun ResultRow(label: String, value: String, peak: String?, tag: String, color: androidx.compose.ui.graphics.Color) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = value,
                modifier = Modifier.testTag(tag),
                color = color,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
            if (peak != null) {
                Text(
                    text = peak,
                    modifier = Modifier.testTag("${tag}_peak"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
