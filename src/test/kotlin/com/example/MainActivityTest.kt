package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheSignInScreen() {
        compose.onNodeWithTag("username_field").assertExists()
        compose.onNodeWithTag("password_field").assertExists()
        compose.onNodeWithTag("login_button").assertExists()
        compose.onNodeWithText("Legal & Compliance").assertExists()
    }
}
