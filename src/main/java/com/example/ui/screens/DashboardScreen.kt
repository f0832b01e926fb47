/*
 * Lays out the signed-in dashboard: a title row with an account button, a countdown strip that
 * shows only during a preview, a scrolling body for one tab, and a bottom navigation bar that
 * picks the tab. The open tab is stored only as an index into the private tabs list, so the title,
 * the body and the navigation highlight all follow that one saveable value. Each tab body collects
 * the TetherViewModel flows it needs with collectAsState and passes view-model method references
 * down as click handlers. The only state this file remembers itself is the tab index and the
 * body's scroll position. InfoRow and formatBytes build the label and value lines of the dashboard
 * tab, and ChecklistTab turns checklist action labels into settings shortcuts.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.model.DnsServerInfo
import com.example.model.OptimizationCheckItem
import com.example.model.SpeedMetrics
import com.example.model.TetherState
import com.example.model.TtlAndMtuGuide
import com.example.ui.components.SectionCard
import com.example.ui.components.SpeedometerCard
import com.example.ui.components.TtlMtuOptimizerCard
import com.example.ui.components.TurboBoostCard
import com.example.ui.theme.DarkSurfaceVariant
import com.example.ui.theme.ElectricCyan
import com.example.ui.theme.SpeedGreen
import com.example.ui.theme.TurboAmber
import com.example.viewmodel.AuthUiState
import com.example.viewmodel.TetherViewModel
import java.util.Locale

/**
 * The order matters. The saved selectedIndex is a position in this list, and the navigation items
 * are drawn in this order, so reordering the list changes which tab a restored index opens. Index
 * 0 (Dashboard) is the first tab shown.
 */
private val tabs = listOf(
    TetherTab.Dashboard,
    TetherTab.SpeedTest,
    TetherTab.TtlMtu,
    TetherTab.DnsTurbo,
    TetherTab.SpeedGuide
)

/**
 * The accelerator dashboard: the five TetherTab tabs over a bottom navigation bar, with the
 * preview banner while the dashboard preview runs.
 */
@Composable
fun DashboardScreen(
    viewModel: TetherViewModel,
    authUiState: AuthUiState,
    onEndPreview: () -> Unit,
    onOpenAccount: () -> Unit
) {
    // rememberSaveable keeps the position across configuration changes and saved-state restore. It
    // stores an Int position, not the tab object.
    var selectedIndex by rememberSaveable { mutableIntStateOf(0) }
    // selectedIndex only ever takes the value 0 or an index from forEachIndexed over tabs, so this
    // lookup stays in bounds as long as the list is not shortened.
    val selectedTab = tabs[selectedIndex]

    // The background comes before systemBarsPadding, so it fills behind the system bars while the
    // header and navigation bar are kept clear of them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .systemBarsPadding()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title all the width the account button leaves free, which
            // pushes the button to the end of the row. The text changes with the selected tab.
            Text(
                text = selectedTab.title,
                modifier = Modifier.weight(1f),
                color = ElectricCyan,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            // The button only calls onOpenAccount; the caller decides what opening the account
            // does.
            IconButton(onClick = onOpenAccount, modifier = Modifier.testTag("account_button")) {
                Icon(Icons.Default.AccountCircle, contentDescription = "Account", tint = MaterialTheme.colorScheme.onSurface)
            }
        }

        // The strip is drawn only while the passed AuthUiState reports an active preview. Its text
        // changes as a new state arrives with a different dashboardPreviewRemainingSeconds.
        if (authUiState.isDashboardPreviewActive) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(TurboAmber.copy(alpha = 0.15f))
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .testTag("preview_banner"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The seconds are printed as given, so a value of 42 reads "Dashboard preview: 42s
                // left".
                Text(
                    text = "Dashboard preview: ${authUiState.dashboardPreviewRemainingSeconds}s left",
                    modifier = Modifier.weight(1f).testTag("preview_countdown"),
                    color = TurboAmber,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodySmall
                )
                // This only calls onEndPreview and does not hide the strip itself. The strip
                // disappears when a new AuthUiState reports the preview as inactive.
                TextButton(onClick = onEndPreview, modifier = Modifier.testTag("end_preview_button")) {
                    Text("End Preview", color = TurboAmber, fontWeight = FontWeight.Bold)
                }
            }
        }

        // weight(1f) gives the body all the height between the header (and strip) and the
        // navigation bar, and verticalScroll lets long tabs scroll inside that space. The padding
        // comes after verticalScroll, so it scrolls with the content rather than shrinking the
        // visible area.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Only one tab body is composed at a time. Switching tabs drops the previous body, so
            // only state held in the view model carries over between tabs.
            when (selectedTab) {
                TetherTab.Dashboard -> DashboardTab(viewModel)
                TetherTab.SpeedTest -> {
                    // These flows are collected inside this branch, so they are observed only
                    // while the Speed Test tab is selected.
                    val speedTestState by viewModel.speedTestState.collectAsState()
                    val isTestingPing by viewModel.isTestingPing.collectAsState()
                    SpeedometerCard(
                        state = speedTestState,
                        isTestingPing = isTestingPing,
                        onStart = viewModel::startInternetSpeedTest,
                        onStop = viewModel::stopInternetSpeedTest,
                        onPingTest = viewModel::runPingAndJitterTest
                    )
                }
                // The card receives no arguments here, so it gets nothing from this view model.
                TetherTab.TtlMtu -> TtlMtuOptimizerCard()
                TetherTab.DnsTurbo -> DnsTab(viewModel)
                TetherTab.SpeedGuide -> ChecklistTab(viewModel)
            }
        }

        // Each item's click writes its own index to selectedIndex, which recomposes the title, the
        // body and the highlight together. compactTitle is the one-line label under the icon,
        // while title serves as the icon's content description and as the header.
        NavigationBar {
            tabs.forEachIndexed { index, tab ->
                NavigationBarItem(
                    selected = index == selectedIndex,
                    onClick = { selectedIndex = index },
                    icon = { Icon(tab.icon, contentDescription = tab.title) },
                    label = { Text(tab.compactTitle, maxLines = 1) },
                    modifier = Modifier.testTag(tab.tag)
                )
            }
        }
    }
}

/**
 * One label and value line: the label takes the remaining width and the value keeps its natural
 * width at the end. The test tag sits on the value Text only, so tests read the value alone. The
 * default valueColor is read from the theme at each call.
 */
@Composable
private fun InfoRow(label: String, value: String, tag: String, valueColor: androidx.compose.ui.graphics.Color = MaterialTheme.colorScheme.onSurface) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            text = value,
            modifier = Modifier.testTag(tag),
            color = valueColor,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/** 1024-based: "512 B", "1.5 KB", "2.25 MB", "1.10 GB". */
internal fun formatBytes(bytes: Long): String = when {
    // The thresholds are tested from largest down. 1L shl 30 is 1073741824, so 1572864 bytes fails
    // the GB test, passes 1L shl 20 (1048576) and prints 1572864 / 1048576 as "1.50 MB". Locale.US
    // keeps the decimal point as "." whatever the device locale.
    bytes >= 1L shl 30 -> String.format(Locale.US, "%.2f GB", bytes / (1L shl 30).toDouble())
    bytes >= 1L shl 20 -> String.format(Locale.US, "%.2f MB", bytes / (1L shl 20).toDouble())
    // KB is shown with one decimal, MB and GB with two. Anything below 1024, including zero and
    // negative values, falls through to the plain "n B" form.
    bytes >= 1L shl 10 -> String.format(Locale.US, "%.1f KB", bytes / (1L shl 10).toDouble())
    else -> "$bytes B"
}

@Composable
private fun DashboardTab(viewModel: TetherViewModel) {
    // Collecting these three flows here makes the tab recompose whenever the tether state, the
    // metrics or the boost flag change.
    val tetherState: TetherState by viewModel.tetherState.collectAsState()
    val metrics: SpeedMetrics by viewModel.speedMetrics.collectAsState()
    val isTurboBoostEnabled by viewModel.isTurboBoostEnabled.collectAsState()

    SectionCard(title = "Tethering Status", tag = "tether_status_card") {
        // Each entry is a label, an on/off flag and a test tag. The flag picks both the text
        // ("Active" or "Off") and its colour (green or muted).
        listOf(
            Triple("USB Tethering", tetherState.isUsbTetherActive, "status_usb"),
            Triple("Wi-Fi Hotspot", tetherState.isHotspotActive, "status_hotspot"),
            Triple("Cellular Data", tetherState.isCellularActive, "status_cellular"),
            Triple("Wi-Fi", tetherState.isWifiConnected, "status_wifi")
        ).forEach { (label, on, tag) ->
            InfoRow(
                label = label,
                value = if (on) "Active" else "Off",
                tag = tag,
                valueColor = if (on) SpeedGreen else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

    // The rates are bytes per second passed through formatBytes with "/s" added, so 1536 shows as
    // "1.5 KB/s". Session totals use the same formatting without the suffix, and ping and jitter
    // are printed unchanged with " ms".
    SectionCard(title = "Live Speed", tag = "live_speed_card") {
        InfoRow("Download", formatBytes(metrics.downloadSpeedBytesSec) + "/s", "download_rate", ElectricCyan)
        InfoRow("Upload", formatBytes(metrics.uploadSpeedBytesSec) + "/s", "upload_rate", TurboAmber)
        InfoRow("Session Downloaded", formatBytes(metrics.totalSessionDownloadBytes), "session_download")
        InfoRow("Session Uploaded", formatBytes(metrics.totalSessionUploadBytes), "session_upload")
        InfoRow("Ping", "${metrics.pingLatencyMs} ms", "ping_value")
        InfoRow("Jitter", "${metrics.jitterMs} ms", "jitter_value")
    }

    SectionCard(title = "Active Interfaces", tag = "interfaces_card") {
        // The placeholder appears only for an empty list. In that case the forEach below draws
        // nothing, so the placeholder and the rows never show together.
        if (tetherState.activeInterfaces.isEmpty()) {
            Text("No active interfaces", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // Each interface gets a column tagged with its name. It shows a name line, a line with the
        // category, the MTU and Up or Down, and a line with its addresses.
        tetherState.activeInterfaces.forEach { iface ->
            Column(modifier = Modifier.fillMaxWidth().testTag("interface_${iface.name}")) {
                Text(
                    text = "${iface.displayName} (${iface.name})",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = "${iface.category} • MTU ${iface.mtu} • ${if (iface.isUp) "Up" else "Down"}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
                // joinToString turns an empty list into an empty string, which ifEmpty replaces
                // with "No address". Two addresses a and b show as "a, b".
                Text(
                    text = iface.ipAddresses.joinToString(", ").ifEmpty { "No address" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }

    SectionCard(title = "Connected Clients", tag = "clients_card") {
        // As with interfaces, the placeholder appears only when the list is empty, so it never
        // shows alongside client rows.
        if (tetherState.connectedClients.isEmpty()) {
            Text("No connected clients", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // Client rows are tagged by IP address. The first line holds the hostname and IP, the
        // second the MAC address and interface.
        tetherState.connectedClients.forEach { client ->
            Column(modifier = Modifier.fillMaxWidth().testTag("client_${client.ipAddress}")) {
                Text(
                    text = "${client.hostname} • ${client.ipAddress}",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = "${client.macAddress} • ${client.deviceInterface}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }

    // weight(1f) on both buttons splits the row into equal halves. Each button only calls the
    // matching view-model open method.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(
            onClick = viewModel::openTetheringSettings,
            modifier = Modifier.weight(1f).testTag("tethering_settings_button")
        ) {
            Text("Tethering Settings", maxLines = 1)
        }
        OutlinedButton(
            onClick = viewModel::openHotspotSettings,
            modifier = Modifier.weight(1f).testTag("hotspot_settings_button")
        ) {
            Text("Hotspot Settings", maxLines = 1)
        }
    }

    // The card shows the collected flag and reports taps to toggleTurboBoost. The new value comes
    // back through the isTurboBoostEnabled flow, not from here.
    TurboBoostCard(isEnabled = isTurboBoostEnabled, onToggle = viewModel::toggleTurboBoost)
}

@Composable
private fun DnsTab(viewModel: TetherViewModel) {
    val dnsList: List<DnsServerInfo> by viewModel.dnsList.collectAsState()
    val isBenchmarkingDns by viewModel.isBenchmarkingDns.collectAsState()

    // The button is disabled while isBenchmarkingDns is true, so a second run cannot be started
    // from it while one is in progress. For the same span the label reads "Benchmarking...".
    Button(
        onClick = viewModel::runDnsBenchmark,
        modifier = Modifier.fillMaxWidth().testTag("dns_benchmark_button"),
        enabled = !isBenchmarkingDns,
        colors = ButtonDefaults.buttonColors(containerColor = ElectricCyan)
    ) {
        Text(if (isBenchmarkingDns) "Benchmarking..." else "Run DNS Benchmark", fontWeight = FontWeight.Bold)
    }
    OutlinedButton(
        onClick = viewModel::openPrivateDnsSettings,
        modifier = Modifier.fillMaxWidth().testTag("private_dns_settings_button")
    ) {
        Text("Private DNS Settings")
    }

    // Cards are tagged by their position in dnsList rather than by server, so dns_item_0 is
    // whichever server currently comes first.
    dnsList.forEachIndexed { index, server ->
        Card(
            modifier = Modifier.fillMaxWidth().testTag("dns_item_$index"),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = server.name,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = when {
                            // The order of checks sets the priority. A running benchmark shows
                            // "testing..." even when an older latency exists, a measured value
                            // shows as, for example, "23 ms", and a null latency shows a dash.
                            server.isBenchmarking -> "testing..."
                            server.latencyMs != null -> "${server.latencyMs} ms"
                            else -> "—"
                        },
                        color = SpeedGreen,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Text(
                    text = "${server.ipv4} • ${server.ipv4Secondary}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    text = "Private DNS: ${server.dohHostname}",
                    color = ElectricCyan,
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    text = server.description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

@Composable
private fun ChecklistTab(viewModel: TetherViewModel) {
    val completed by viewModel.completedChecklist.collectAsState()

    // groupBy keeps categories in the order of their first appearance in speedChecklist, and items
    // in list order within each category, so the sections follow the order of the source list.
    TtlAndMtuGuide.speedChecklist.groupBy { it.category }.forEach { (category, items) ->
        Text(
            text = category,
            color = ElectricCyan,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall
        )
        // An item is done when its id is in the collected set. A tap only sends the id to
        // toggleChecklistItem, and the tick comes back through the completedChecklist flow. A
        // button action is chosen by an exact match on actionLabel: only the three listed labels
        // get a handler, and any other label, or none, gives null.
        items.forEach { item ->
            ChecklistItem(
                item = item,
                isDone = item.id in completed,
                onToggle = { viewModel.toggleChecklistItem(item.id) },
                onAction = when (item.actionLabel) {
                    "Open Hotspot Settings" -> viewModel::openHotspotSettings
                    "Open DNS Settings" -> viewModel::openPrivateDnsSettings
                    "Open Mobile Network" -> viewModel::openMobileDataSettings
                    else -> null
                }
            )
        }
    }
}

@Composable
private fun ChecklistItem(item: OptimizationCheckItem, isDone: Boolean, onToggle: () -> Unit, onAction: (() -> Unit)?) {
    // The card colour follows isDone: a faint green when done, the dark surface variant otherwise.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = if (isDone) SpeedGreen.copy(alpha = 0.12f) else DarkSurfaceVariant)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            // The whole row is a single toggleable with the checkbox role, so a tap on the box or
            // on the text goes through one onValueChange. Accessibility services then treat the
            // row as one checkbox.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(value = isDone, role = Role.Checkbox, onValueChange = { onToggle() })
                    .testTag("checklist_item_${item.id}"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Passing onCheckedChange = null makes the Checkbox display-only, so a tap is
                // handled once, by the row.
                Checkbox(checked = isDone, onCheckedChange = null)
                Spacer(modifier = Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = item.title,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = item.description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // The button needs both a label from the item and a handler from the caller. An item
            // whose label matched none of ChecklistTab's cases shows no button.
            if (item.actionLabel != null && onAction != null) {
                TextButton(onClick = onAction, modifier = Modifier.testTag("checklist_action_${item.id}")) {
                    Text(item.actionLabel, color = ElectricCyan)
                }
            }
        }
    }
}
