/*
 * Inspects the device's network interfaces to build a TetherState, measures traffic rates, and
 * opens system settings screens. getTetherState classifies each up, non-loopback interface by its
 * name prefix and adds the active network's transports from ConnectivityManager. It then attaches
 * clients from getConnectedClients, which walks the interfaces a second time.
 * calculateSpeedMetrics keeps state in the instance: its first call records a session baseline and
 * returns zero metrics, and later calls compute rates over a sliding window of samples. The
 * open*Settings methods start activities through fallback chains of intents, stopping at the first
 * one that launches.
 */
package com.example.network

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import com.example.model.ConnectedClient
import com.example.model.InterfaceCategory
import com.example.model.NetworkInterfaceInfo
import com.example.model.SpeedMetrics
import com.example.model.TetherState
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

/**
 * Helper that manages network interface discovery and Wi-Fi Hotspot info retrieval.
 */
class TetherNetworkManager(private val context: Context) {

    // State for speed calculation
    private var initialSessionRxBytes: Long = 0L
    private var initialSessionTxBytes: Long = 0L
    /**
     * Stays false until the first calculateSpeedMetrics call, which sets the baseline and flips
     * it.
     */
    private var hasInitializedSession = false
    /**
     * Samples in time order, oldest first; calculateSpeedMetrics trims it to roughly the last
     * second but never below two entries.
     */
    private val bandwidthWindow = ArrayDeque<TrafficSample>()

    /**
     * Cumulative byte counters captured at an elapsedRealtime timestamp, so rates come from
     * differences between two samples.
     */
    private data class TrafficSample(
        val timeMillis: Long,
        val totalRx: Long,
        val totalTx: Long
    )

    /**
     * Uses device-wide totals when they are positive; otherwise, for example when TrafficStats
     * reports UNSUPPORTED (-1), it falls back to this app's own UID counters, clamped at zero.
     */
    private fun currentTotalTraffic(): Pair<Long, Long> {
        val primaryRx = TrafficStats.getTotalRxBytes()
        val primaryTx = TrafficStats.getTotalTxBytes()
        val rx = if (primaryRx > 0) primaryRx else TrafficStats.getUidRxBytes(android.os.Process.myUid()).coerceAtLeast(0)
        val tx = if (primaryTx > 0) primaryTx else TrafficStats.getUidTxBytes(android.os.Process.myUid()).coerceAtLeast(0)
        return rx to tx
    }

    /**
     * Retrieves the current network status of the device.
     */
    fun getTetherState(): TetherState {
        // These flags are set during the name scan and can later be turned on, but never off, by
        // the ConnectivityManager check.
        val interfacesList = mutableListOf<NetworkInterfaceInfo>()
        var hasUsbTether = false
        var hasWifiHotspot = false
        var hasCellularData = false
        var hasWifiClient = false

        try {
            // A null enumeration returns a default TetherState at once, skipping the transport
            // check and the client lookup.
            val enumeration = NetworkInterface.getNetworkInterfaces() ?: return TetherState()
            while (enumeration.hasMoreElements()) {
                val intf = enumeration.nextElement()
                val isUp = intf.isUp
                val isLoopback = intf.isLoopback

                // Down and loopback interfaces add neither flags nor entries.
                if (!isUp || isLoopback) continue

                // The lowercase name is used only for prefix matching; the stored entry keeps the
                // original case.
                val name = intf.name.lowercase()

                val addresses = mutableListOf<String>()
                val addrEnum = intf.inetAddresses
                while (addrEnum.hasMoreElements()) {
                    val addr = addrEnum.nextElement()
                    // Only non-loopback IPv4 addresses are kept, so an interface with only IPv6
                    // ends up with an empty list.
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        addresses.add(addr.hostAddress ?: "")
                    }
                }

                // Interface categorization based on typical Android driver / kernel names:
                // - USB Tethering: "rndis*", "usb*"
                // - Wi-Fi Hotspot AP: "ap*", "swlan*", or "wlan*" on a hotspot subnet
                // - Cellular Data: "rmnet*", "ccmni*", "pdp*"
                // - Standard Wi-Fi client: other "wlan*"

                val category: InterfaceCategory
                when {
                    name.startsWith("rndis") || name.startsWith("usb") -> {
                        category = InterfaceCategory.USB_TETHERING
                        hasUsbTether = true
                    }
                    name.startsWith("ap") || name.startsWith("swlan") -> {
                        category = InterfaceCategory.WIFI_HOTSPOT
                        hasWifiHotspot = true
                    }
                    name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("pdp") -> {
                        category = InterfaceCategory.CELLULAR_DATA
                        hasCellularData = true
                    }
                    name.startsWith("wlan") -> {
                        // Disambiguation: a wlan interface on 192.168.43.x or 192.168.49.x is treated as the hotspot AP.
                        val isHotspotSubnet = addresses.any { it.startsWith("192.168.43.") || it.startsWith("192.168.49.") }
                        if (isHotspotSubnet) {
                            category = InterfaceCategory.WIFI_HOTSPOT
                            hasWifiHotspot = true
                        } else {
                            category = InterfaceCategory.WIFI_CLIENT
                            hasWifiClient = true
                        }
                    }
                    else -> {
                        category = InterfaceCategory.OTHER
                    }
                }

                // Falls back to 1500 if reading the MTU throws.
                val mtu = try { intf.mtu } catch (e: Exception) { 1500 }

                // Interfaces without an IPv4 address are left out of the list, but their flag was
                // already set above, so an address-less wlan interface still counts as a Wi-Fi
                // client.
                if (addresses.isNotEmpty()) {
                    interfacesList.add(
                        NetworkInterfaceInfo(
                            name = intf.name,
                            displayName = intf.displayName,
                            ipAddresses = addresses,
                            mtu = mtu,
                            isUp = intf.isUp,
                            category = category
                        )
                    )
                }
            }
        } catch (ex: Exception) {
            // An exception ends the scan early, but the entries and flags gathered so far are
            // kept.
            Log.e("TetherNetworkManager", "Error inspecting interfaces", ex)
        }

        // Use ConnectivityManager to determine the transports of the active network.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Each missing piece (service, active network, capabilities) simply leaves the flags as
        // the interface scan set them.
        if (cm != null) {
            val activeNetwork = cm.activeNetwork
            if (activeNetwork != null) {
                val caps = cm.getNetworkCapabilities(activeNetwork)
                if (caps != null) {
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        hasCellularData = true
                    }
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        hasWifiClient = true
                    }
                }
            }
        }

        // Read actual connected clients for hotspot view
        val clients = getConnectedClients()

        // The clients come from a separate enumeration, so they may not match activeInterfaces
        // exactly if interfaces change in between.
        return TetherState(
            isUsbTetherActive = hasUsbTether,
            isHotspotActive = hasWifiHotspot,
            isCellularActive = hasCellularData,
            isWifiConnected = hasWifiClient,
            activeInterfaces = interfacesList,
            connectedClients = clients
        )
    }

    /**
     * Calculates incremental diff speed for download and upload based on tracked elapsed time.
     */
    fun calculateSpeedMetrics(): SpeedMetrics {
        val (currTotalRx, currTotalTx) = currentTotalTraffic()
        // elapsedRealtime is monotonic, so changes to the wall clock do not distort elapsed times.
        val currentTime = SystemClock.elapsedRealtime()

        // A zero rx baseline also forces a reset, so while the counters read zero every call
        // returns empty metrics.
        if (!hasInitializedSession || initialSessionRxBytes == 0L) {
            // First initialization, or re-initialization when no session baseline was recorded
            initialSessionRxBytes = currTotalRx
            initialSessionTxBytes = currTotalTx
            // Clearing the window keeps samples from before the reset out of the first rate.
            bandwidthWindow.clear()
            bandwidthWindow.addLast(TrafficSample(currentTime, currTotalRx, currTotalTx))
            hasInitializedSession = true
            return SpeedMetrics()
        }

        bandwidthWindow.addLast(TrafficSample(currentTime, currTotalRx, currTotalTx))
        // For example, with samples at 0, 400, 900 and 1500 ms: at 1500 the 0 and 400 samples are
        // dropped (1500 and 1100 ms old), leaving 900 and 1500. When calls are far apart, the
        // two-sample floor keeps the previous sample, so the rate covers the whole gap.
        while (bandwidthWindow.size > 2 && currentTime - bandwidthWindow.first().timeMillis > 1000L) {
            bandwidthWindow.removeFirst()
        }
        val firstSample = bandwidthWindow.first()
        // The floor of 1 ms avoids dividing by zero when two samples share a timestamp.
        val elapsed = (currentTime - firstSample.timeMillis).coerceAtLeast(1L)
        // Clamping at zero hides counters that dropped, for example after a counter reset.
        val diffRx = (currTotalRx - firstSample.totalRx).coerceAtLeast(0L)
        val diffTx = (currTotalTx - firstSample.totalTx).coerceAtLeast(0L)
        
        // Translate to bytes/sec
        val speedRx = (diffRx * 1000L) / elapsed
        val speedTx = (diffTx * 1000L) / elapsed
        
        // Session totals are measured from the baseline, not from the window, so they keep growing
        // across window trims.
        val sessionDownloaded = (currTotalRx - initialSessionRxBytes).coerceAtLeast(0L)
        val sessionUploaded = (currTotalTx - initialSessionTxBytes).coerceAtLeast(0L)

        return SpeedMetrics(
            downloadSpeedBytesSec = speedRx,
            uploadSpeedBytesSec = speedTx,
            totalSessionDownloadBytes = sessionDownloaded,
            totalSessionUploadBytes = sessionUploaded
        )
    }

    /**
     * Infers connected clients from the active USB tethering and hotspot interfaces.
     */
    fun getConnectedClients(): List<ConnectedClient> {
        // Yields one entry per up tether interface, not one per attached device.
        val clients = mutableListOf<ConnectedClient>()

        try {
            val enumeration = NetworkInterface.getNetworkInterfaces()
            while (enumeration != null && enumeration.hasMoreElements()) {
                val intf = enumeration.nextElement()
                if (!intf.isUp || intf.isLoopback) continue
                val name = intf.name.lowercase()

                val inetAddresses = Collections.list(intf.inetAddresses)
                // The first non-loopback IPv4 address is used; null leads to the subnet
                // placeholder below.
                val hostAddress = inetAddresses.filterIsInstance<Inet4Address>()
                    .firstOrNull { !it.isLoopbackAddress }
                    ?.hostAddress

                // Uses the same name prefixes as getTetherState, but without the wlan subnet
                // check, so a hotspot running on a wlan interface produces no client.
                if (name.startsWith("rndis") || name.startsWith("usb")) {
                    clients.add(
                        ConnectedClient(
                            ipAddress = hostAddress ?: "192.168.42.x (Subnet)",
                            macAddress = "USB RNDIS Link",
                            deviceInterface = intf.name,
                            hostname = "Connected PC / Laptop"
                        )
                    )
                } else if (name.startsWith("ap") || name.startsWith("swlan")) {
                    clients.add(
                        ConnectedClient(
                            ipAddress = hostAddress ?: "192.168.43.x (Subnet)",
                            macAddress = "Wi-Fi Hotspot AP",
                            deviceInterface = intf.name,
                            hostname = "Connected Wi-Fi Device"
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // Failures are logged at debug level, and whatever was collected so far is returned.
            Log.d("TetherNetworkManager", "Interface check error: ${e.message}")
        }

        return clients
    }

    fun openTetheringSettings() {
        val intent = Intent().apply {
            action = "android.settings.TETHER_SETTINGS"
            // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // Fallback
            try {
                context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                })
            } catch (ex: Exception) {
                // This last attempt has no catch, so if it fails the exception reaches the caller.
                context.startActivity(Intent(Settings.ACTION_SETTINGS).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                })
            }
        }
    }

    fun openHotspotSettings() {
        val intent = Intent().apply {
            action = "android.settings.WIFI_AP_SETTINGS"
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // On failure, the tethering fallback chain is tried.
            openTetheringSettings()
        }
    }

    fun openPrivateDnsSettings() {
        val intent = Intent().apply {
            action = "android.settings.WIRELESS_SETTINGS"
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // Unguarded, so a failure here propagates to the caller.
            context.startActivity(Intent(Settings.ACTION_SETTINGS).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            })
        }
    }

    /**
     * Attempts to launch the system Mobile Data/Cellular settings.
     * Standard Settings is tried last.
     */
    fun openMobileDataSettings() {
        // Candidate settings screens, tried in order
        val potentialIntents = listOf(
            Intent("android.settings.NETWORK_OPERATOR_SETTINGS"),
            Intent("android.settings.DATA_ROAMING_SETTINGS"),
            Intent("android.settings.MOBILE_DATA_USAGE"),
            Intent("android.settings.DATA_USAGE_SETTINGS"),
            Intent("android.settings.APN_SETTINGS"),
            Intent(Settings.ACTION_WIRELESS_SETTINGS),
            Intent(Settings.ACTION_SETTINGS)
        )

        // The first intent that starts without throwing ends the method; if all of them fail, the
        // failures are only logged.
        for (intent in potentialIntents) {
            try {
                // addFlags changes each intent just before it is tried.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return // Successfully launched
            } catch (e: Exception) {
                Log.d("TetherNetworkManager", "Failed to launch intent ${intent.action}: ${e.message}")
            }
        }
    }
}
