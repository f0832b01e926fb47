package com.example.model

/**
 * isChecked starts false; actionCommand and actionLabel default to null when absent.
 */
data class OptimizationCheckItem(
    val id: String,
    val title: String,
    val description: String,
    val category: String,
    val isChecked: Boolean = false,
    val actionCommand: String? = null,
    val actionLabel: String? = null
)
