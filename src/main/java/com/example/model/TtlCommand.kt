package com.example.model

/**
 * Represents a command that can be used to configure TTL based on OS
 */
data class TtlCommand(
    val osName: String,
    val osKey: String,
    val ttl65Command: String,
    val ttl128Command: String,
    val instructions: String
)
