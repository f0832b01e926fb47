package com.example.ui.theme

import androidx.compose.material3.Typography

// Material 3 default type scale, passed to MaterialTheme by MyApplicationTheme.
val Typography = Typography()
