/*
 * Pairs an operating system name with a command text and MTU value.
 */
package com.example.model

data class MtuCommand(
    val osName: String,
    val command: String,
    val mtuValue: Int,
    val description: String
)
