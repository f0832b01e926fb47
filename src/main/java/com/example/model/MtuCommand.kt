package com.example.model

data class MtuCommand(
    val osName: String,
    val command: String,
    val recommendedValue: Int,
    val notes: String
)
