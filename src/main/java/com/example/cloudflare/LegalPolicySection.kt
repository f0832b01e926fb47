package com.example.cloudflare

/**
 * One titled part of a policy's content; a blank title means an untitled section.
 */
data class LegalPolicySection(val title: String, val body: String)
