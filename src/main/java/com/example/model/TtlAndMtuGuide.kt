/*
 * Static reference data for a tethering guide: per-OS shell commands that set the IPv4 default
 * TTL, per-OS commands that set an adapter MTU, and a checklist of connection tips. Nothing here
 * runs the commands; each entry is a plain constructor call holding text for the user to copy. The
 * values are exposed as read-only List references, so no entry can be added or removed through
 * them.
 */
package com.example.model

/**
 * A Kotlin object gives one shared instance for the whole process, with these properties
 * initialised on first access.
 */
object TtlAndMtuGuide {
    /**
     * Entries appear in the order Windows, macOS, Linux, and osKey is a short lowercase tag for
     * each. ttl65Command sets a hop limit of 65 in all three entries. ttl128Command sets 128 on
     * Windows but 64 on macOS and Linux.
     */
    val ttlCommands = listOf(
        TtlCommand(
            osName = "Windows 10 / 11",
            osKey = "windows",
            ttl65Command = "netsh int ipv4 set glob defaultcurhoplimit=65",
            ttl128Command = "netsh int ipv4 set glob defaultcurhoplimit=128",
            instructions = "Open PowerShell or Command Prompt as Administrator, paste and press Enter. Then reconnect USB / Hotspot."
        ),
        TtlCommand(
            osName = "macOS",
            osKey = "apple",
            ttl65Command = "sudo sysctl -w net.inet.ip.ttl=65",
            ttl128Command = "sudo sysctl -w net.inet.ip.ttl=64",
            instructions = "Open Terminal, paste the command, enter your Mac password, and reconnect."
        ),
        TtlCommand(
            osName = "Linux",
            osKey = "linux",
            ttl65Command = "sudo sysctl -w net.ipv4.ip_default_ttl=65",
            ttl128Command = "sudo sysctl -w net.ipv4.ip_default_ttl=64",
            instructions = "Run in terminal. To make permanent, add 'net.ipv4.ip_default_ttl = 65' into /etc/sysctl.conf."
        )
    )

    /**
     * Every entry uses 1440, and mtuValue repeats the number written inside command, so changing
     * one means changing the other to keep them matching. The two Windows commands differ only in
     * the quoted interface name, which must match the adapter name on the user's machine. The
     * macOS command targets en0 and has no equivalent of store=persistent.
     */
    val mtuCommands = listOf(
        MtuCommand(
            osName = "Windows (USB RNDIS / Ethernet)",
            command = "netsh interface ipv4 set subinterface \"Ethernet\" mtu=1440 store=persistent",
            mtuValue = 1440,
            description = "Prevents packet fragmentation over 4G/5G mobile basebands."
        ),
        MtuCommand(
            osName = "Windows (Wi-Fi Hotspot)",
            command = "netsh interface ipv4 set subinterface \"Wi-Fi\" mtu=1440 store=persistent",
            mtuValue = 1440,
            description = "Eliminates Wi-Fi frame drops and reduces ping jitter."
        ),
        MtuCommand(
            osName = "macOS (Terminal)",
            command = "sudo ifconfig en0 mtu 1440",
            mtuValue = 1440,
            description = "Sets optimal MTU for primary Wi-Fi or USB tethered network adapter."
        )
    )

    /**
     * Seven items fall into the category strings USB, Hotspot and General. Each id is a distinct
     * snake_case key, and every item starts with isChecked false. Only the three items with an
     * actionLabel set one, and the rest leave it unset.
     */
    val speedChecklist = listOf(
        OptimizationCheckItem(
            id = "usb_30_port",
            title = "Plug into USB 3.0 / 3.2 Port (Blue Port)",
            description = "USB 2.0 caps out at 480 Mbps and 20-30 MB/s real speed. USB 3.0 provides up to 5-10 Gbps with 10x lower latency.",
            category = "USB",
            isChecked = false
        ),
        OptimizationCheckItem(
            id = "usb_cable_quality",
            title = "Use 10 Gbps USB-C Data Cable",
            description = "Avoid thin 2-wire charging-only cables. A proper 4-wire or USB 3.1 Type-C cable drastically reduces packet drop and disconnects.",
            category = "USB",
            isChecked = false
        ),
        OptimizationCheckItem(
            id = "disable_usb_power_saving",
            title = "Disable USB Root Hub Power Saving in Windows",
            description = "In Windows Device Manager > Universal Serial Bus controllers, uncheck 'Allow computer to turn off this device to save power'.",
            category = "USB",
            isChecked = false
        ),
        OptimizationCheckItem(
            id = "hotspot_5ghz_band",
            title = "Switch Hotspot to 5 GHz Band (AP Band)",
            description = "2.4 GHz is crowded by Bluetooth & microwaves (caps at 30-40 Mbps). 5 GHz delivers up to 300-800 Mbps real throughput.",
            category = "Hotspot",
            isChecked = false,
            actionLabel = "Open Hotspot Settings"
        ),
        OptimizationCheckItem(
            id = "fast_private_dns",
            title = "Configure Private DNS (one.one.one.one)",
            description = "Bypasses slow carrier DNS resolvers, cutting initial website resolution time down by up to 70%.",
            category = "General",
            isChecked = false,
            actionLabel = "Open DNS Settings"
        ),
        OptimizationCheckItem(
            id = "apn_protocol_ipv4_ipv6",
            title = "Set APN Protocol to IPv4/IPv6 Dual Stack",
            description = "Ensure Mobile Networks > APN has APN Protocol and Roaming Protocol set to IPv4/IPv6 instead of IPv4 only.",
            category = "General",
            isChecked = false,
            actionLabel = "Open Mobile Network"
        ),
        OptimizationCheckItem(
            id = "keep_screen_turbo",
            title = "Keep TetherBoost Turbo Active",
            description = "Locks baseband CPU and Wi-Fi multicast to prevent power-saving radio downshifting while streaming or gaming.",
            category = "General",
            isChecked = false
        )
    )
}
