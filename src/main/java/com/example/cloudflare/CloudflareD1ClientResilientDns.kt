/*
 * Resolves hostnames through the system resolver and drops wildcard, loopback, link-local and
 * site-local addresses. It then puts IPv4 addresses ahead of all others, so an OkHttp client using
 * it tries IPv4 first.
 */
package com.example.cloudflare

import java.net.Inet4Address
import java.net.InetAddress

import okhttp3.Dns

class CloudflareD1ClientResilientDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val addresses = Dns.SYSTEM.lookup(hostname)
        val filtered = addresses.filter { address ->
            // 1. Filter out unroutable/local addresses
            !address.isAnyLocalAddress && !address.isLoopbackAddress && !address.isLinkLocalAddress && !address.isSiteLocalAddress
        }.sortedBy { address ->
            // 2. Prioritize IPv4 addresses first (0) over IPv6/others (1)
            if (address is Inet4Address) 0 else 1
        }
        
        // If filtering removed every address, a fresh unfiltered system lookup is returned, so
        // hosts with only private addresses still resolve instead of failing.
        return filtered.ifEmpty { Dns.SYSTEM.lookup(hostname) }
    }
}
