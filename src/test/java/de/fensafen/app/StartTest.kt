package de.fensafen.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsCalendar() {
        rule.onNodeWithText("Tag/Monat").assertExists()
        rule.onNodeWithText("Mo").assertExists()
        rule.onNodeWithText("Keine Termine an diesem Tag.").assertExists()
    }
}
