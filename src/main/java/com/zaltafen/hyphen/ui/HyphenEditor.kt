/*
 * Builds the editor as a BasicTextField over the state's TextFieldState. Key events reach
 * handleHardwareKeyEvent before the field, every user edit passes through processMarkdownInput
 * before it is committed, and the drawn text is styled from the state's spans and the given
 * config.
 */
package com.zaltafen.hyphen.ui

import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import com.zaltafen.hyphen.state.HyphenTextState

/**
 * A text field on [state] that edits Markdown: hardware shortcuts and smart Enter, span upkeep on
 * input, and the spans drawn with [styleConfig].
 */
@Composable
fun HyphenEditor(
    state: HyphenTextState,
    modifier: Modifier = Modifier,
    styleConfig: HyphenStyleConfig = HyphenStyleConfig(),
    textStyle: TextStyle = TextStyle.Default,
) {
    // The desktop follows a key-down with a typed character (Ctrl+1 types '1'); after a key-down
    // that a shortcut handled, that character is consumed too.
    var shortcutDown by remember { mutableStateOf(false) }
    BasicTextField(
        state = state.textFieldState,
        modifier = modifier.onPreviewKeyEvent { event ->
            if (event.type == KeyEventType.Unknown) return@onPreviewKeyEvent shortcutDown
            // A key-down sets the flag to whether the handler took it; key-ups leave it alone, so
            // it holds until the next key-down.
            handleHardwareKeyEvent(event, state).also { if (event.type == KeyEventType.KeyDown) shortcutDown = it }
        },
        textStyle = textStyle,
        inputTransformation = InputTransformation { processMarkdownInput(state, this) },
        outputTransformation = OutputTransformation { applyMarkdownStyles(state, styleConfig, textStyle, this) },
    )
}
