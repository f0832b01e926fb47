/*
 * Sorts network interfaces into tethering, hotspot, cellular, Wi-Fi client or other kinds.
 */
package com.example.model

enum class InterfaceCategory {
    USB_TETHERING,
    WIFI_HOTSPOT,
    CELLULAR_DATA,
    WIFI_CLIENT,
    OTHER
}
