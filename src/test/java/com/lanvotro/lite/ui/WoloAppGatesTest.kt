/*
 * Starts MainActivity on a fresh install and checks the first gates. The organisation and site
 * form refuses a one-letter organisation code and stays on screen. Once a valid scope is saved,
 * the licence screen blocks both the local login and the first-admin setup. The RuleChain puts
 * DeviceRule outside the compose rule, so DeviceRule's setup runs before the activity launches.
 */
package com.lanvotro.lite.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.lanvotro.lite.MainActivity
import com.lanvotro.lite.DeviceRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WoloAppGatesTest {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(DeviceRule()).around(rule)

    @Test
    fun newInstallAsksForTheScopeThenStopsAtTheLicence() {
        rule.onNodeWithText("Organisation et site").assertExists()
        // A one-letter code is refused by the scope store and the setup stays.
        rule.onNodeWithText("Code organisation").performTextInput("O")
        rule.onNodeWithText("Code site").performTextInput("SITE-1")
        rule.onNodeWithText("Enregistrer localement").performClick()
        rule.onNodeWithText("Code organisation invalide.").assertExists()

        // Replacing the text removes the refused "O"; performTextInput would have appended to it.
        rule.onNodeWithText("Code organisation").performTextReplacement("ORG-1")
        rule.onNodeWithText("Enregistrer localement").performClick()
        // No licence can be valid on a new install: the activation screen holds the way.
        rule.onNodeWithText("Licence signée requise", substring = true).assertExists()
        rule.onNodeWithText("WOLO · Connexion locale").assertDoesNotExist()
        rule.onNodeWithText("Premier administrateur local").assertDoesNotExist()
    }
}
