package com.example.model

/**
 * Represents a command that can be used to configure TTL based on OS
 */
data class TtlCommand(
    val osName: String,
    val iconName: String,
    val command: String,
    val revertCommand: String,
    val instructions: String
)
