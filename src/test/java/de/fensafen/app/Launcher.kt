/*
 * Starts MainActivity under Robolectric and prints the first screen to standard output, one line
 * per semantics node that has a text or a content description. Each line joins the node's texts
 * and then its descriptions with spaces. It asserts nothing, so it passes whenever the activity
 * starts.
 */
package de.fensafen.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Startet die App unter Robolectric (hier ihr Host) und gibt aus, was der erste Bildschirm zeigt.
 * Aufruf: siehe README ("App starten").
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // Matches any node with text or a content description, so icon-only buttons are printed
        // too.
        val shown = SemanticsMatcher("zeigt Text") {
            it.config.getOrNull(SemanticsProperties.Text) != null ||
                it.config.getOrNull(SemanticsProperties.ContentDescription) != null
        }
        println("--- Fensafen: erster Bildschirm ---")
        rule.onAllNodes(shown).fetchSemanticsNodes().forEach { node ->
            val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            println(texts.joinToString(" "))
        }
    }
}
