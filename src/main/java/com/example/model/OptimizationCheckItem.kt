package com.example.model

/**
 * isCompleted starts false; actionCommand and actionLabel default to null when absent.
 */
data class OptimizationCheckItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val category: String,
    val isCompleted: Boolean = false,
    val actionCommand: String? = null,
    val actionLabel: String? = null
)
