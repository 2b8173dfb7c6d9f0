/*
 * Starts a desktop window showing one HyphenEditor, for trying the editor by hand.
 */
package com.zaltafen.hyphen.example

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.zaltafen.hyphen.state.HyphenTextState
import com.zaltafen.hyphen.ui.HyphenEditor

/** Opens a window with a HyphenEditor over a few Markdown lines. */
fun main() {
    // No spans are passed; the bullet, checkbox and quote lines get their block spans from their
    // prefixes when the state is built.
    val state = HyphenTextState("A plain line\n- a bullet\n- [ ] a task\n> a quote")
    application {
        Window(onCloseRequest = ::exitApplication, title = "Hyphen") {
            HyphenEditor(state, Modifier.fillMaxSize().padding(16.dp))
        }
    }
}
