/*
 * Connects a Compose text field to HyphenTextState in three ways: hardware shortcuts, visual
 * styling and input handling. Key-down events become style toggles, undo and redo on the state,
 * and the return value reports whether the key was consumed. Styling reads state.spans and adds
 * span styles to a TextFieldBuffer, shifting every index when a leading heading needs a zero-width
 * space. Both Enter paths try BlockStyleManager.handleSmartEnter first and then pass the buffer to
 * state.processInput, so list and block logic stays in one place.
 */
package com.zaltafen.hyphen.ui

import androidx.compose.foundation.text.input.TextFieldBuffer
import androidx.compose.foundation.text.input.insert
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import com.zaltafen.hyphen.model.MarkupStyle
import com.zaltafen.hyphen.model.MarkupStyleRange
import com.zaltafen.hyphen.model.StyleSets
import com.zaltafen.hyphen.state.BlockStyleManager
import com.zaltafen.hyphen.state.HyphenTextState

/**
 * A hardware key event handler specifically for HyphenEditor.
 */
fun handleHardwareKeyEvent(
    event: KeyEvent,
    state: HyphenTextState,
): Boolean {
    // Key-up and other event types return false, so each shortcut fires once per press and
    // unhandled events still reach the field.
    val isDown = event.type == KeyEventType.KeyDown
    if (!isDown) return false

    // Ctrl and Meta count as the same modifier, so every shortcut below works with either key.
    val isCtrlOrMeta = event.isCtrlPressed || event.isMetaPressed
    val isShift = event.isShiftPressed
    val isAlt = event.isAltPressed

    // Branch order matters: Enter is tested before any modifier, so Enter with Ctrl, Shift or Alt
    // also goes through smart enter.
    return when {
        event.key == Key.Enter -> {
            val textFieldState = state.textFieldState
            // The edit is committed whether or not smart enter handled it, and finishEditing runs
            // in finally so the edit session closes even when a step throws.
            val buffer = textFieldState.startEdit()
            var handled = false
            try {
                if (BlockStyleManager.handleSmartEnter(state, buffer)) {
                    // processInput runs only when smart enter changed the buffer; otherwise false
                    // is returned and the key falls through to normal handling.
                    state.processInput(buffer)
                    handled = true
                }
                textFieldState.commitEdit(buffer)
            } finally {
                textFieldState.finishEditing()
            }
            handled
        }
        isCtrlOrMeta && !isShift && !isAlt -> when (event.key) {
            Key.B -> { state.toggleStyle(MarkupStyle.Bold); true }
            Key.I -> { state.toggleStyle(MarkupStyle.Italic); true }
            Key.U -> { state.toggleStyle(MarkupStyle.Underline); true }
            // Ctrl+Z undoes; redo is bound to both Ctrl+Y and Ctrl+Shift+Z.
            Key.Z -> { state.undo(); true }
            Key.Y -> { state.redo(); true }
            Key.Spacebar -> { state.clearAllStyles(); true }

            // Headings, ctrl+1-6.
            Key.One -> { state.toggleStyle(MarkupStyle.H1); true }
            Key.Two -> { state.toggleStyle(MarkupStyle.H2); true }
            Key.Three -> { state.toggleStyle(MarkupStyle.H3); true }
            Key.Four -> { state.toggleStyle(MarkupStyle.H4); true }
            Key.Five -> { state.toggleStyle(MarkupStyle.H5); true }
            Key.Six -> { state.toggleStyle(MarkupStyle.H6); true }
            else -> false
        }
        // Alt is not checked here, so Ctrl+Shift+Alt combinations land in this branch, never in
        // the Alt branch below.
        isCtrlOrMeta && isShift -> when (event.key) {
            Key.S -> { state.toggleStyle(MarkupStyle.Strikethrough); true }
            Key.H -> { state.toggleStyle(MarkupStyle.Highlight); true }
            // S and X both toggle strikethrough with Ctrl+Shift.
            Key.X -> { state.toggleStyle(MarkupStyle.Strikethrough); true }
            Key.Z -> { state.redo(); true }
            else -> false
        }
        // Reached only without Shift, since the branch above catches every Ctrl+Shift press.
        isCtrlOrMeta && isAlt -> when (event.key) {
            Key.X -> { state.toggleStyle(MarkupStyle.Strikethrough); true }
            else -> false
        }
        else -> false
    }
}

/**
 * Applies Markdown-aware styles to the TextFieldBuffer.
 * This ensures that the visual formatting stays in sync with the raw Markdown text.
 */
fun applyMarkdownStyles(
    state: HyphenTextState,
    styleConfig: HyphenStyleConfig,
    baseTextStyle: TextStyle,
    buffer: TextFieldBuffer
) {
    // A heading starting at the very beginning gets a zero-width space in front of it
    // to anchor its baseline.
    val hasHeadingAtZero = state.spans.any { span ->
        span.start == 0 && span.style in StyleSets.allHeadings
    }
    // The inserted character moves all later text one position right, which is why span indices
    // get the offset below.
    if (hasHeadingAtZero) {
        buffer.insert(0, "\u200B")
    }

    // Calculate offset to keep indices stable
    val offset = if (hasHeadingAtZero) 1 else 0

    // Newline characters keep the base style.
    val baseSpanStyle = baseTextStyle.toSpanStyle()

    // Read after the insert, so these indices already include the zero-width space and need no
    // offset.
    val text = buffer.asCharSequence()
    for (i in text.indices) {
        if (text[i] == '\n') {
            buffer.addStyle(baseSpanStyle, i, i + 1)
        }
    }

    // Apply heading styles first to ensure they take priority over inline spans
    val sortedSpans : List<MarkupStyleRange> = state.spans.sortedBy { if (it.style in StyleSets.allHeadings) 0 else 1 }

    // sortedBy is stable, so headings come first and every other span keeps its order in
    // state.spans.
    sortedSpans.forEach { span ->
        val start = (span.start + offset).coerceIn(0, buffer.length)
        // Example: span 3..10 with offset 1 on a buffer of length 8 gives start 4 and end 8; spans
        // emptied by clamping fail the check below and are skipped.
        val end = (span.end + offset).coerceIn(0, buffer.length)
        if (start < end) {
            when (span.style) {
                is MarkupStyle.Bold -> buffer.addStyle(styleConfig.boldStyle, start, end)
                is MarkupStyle.Italic -> buffer.addStyle(styleConfig.italicStyle, start, end)
                is MarkupStyle.Underline -> buffer.addStyle(styleConfig.underlineStyle, start, end)
                is MarkupStyle.Strikethrough -> buffer.addStyle(styleConfig.strikethroughStyle, start, end)
                is MarkupStyle.Highlight -> buffer.addStyle(styleConfig.highlightStyle, start, end)
                is MarkupStyle.InlineCode -> buffer.addStyle(styleConfig.inlineCodeStyle, start, end)
                is MarkupStyle.BulletList -> {
                    // List items get no extra style.
                }
                is MarkupStyle.OrderedList -> {
                    // Same as BulletList.
                }
                is MarkupStyle.Blockquote -> buffer.addStyle(styleConfig.blockquoteSpanStyle, start, end)
                is MarkupStyle.H1 -> buffer.addStyle(styleConfig.h1Style, start, end)
                is MarkupStyle.H2 -> buffer.addStyle(styleConfig.h2Style, start, end)
                is MarkupStyle.H3 -> buffer.addStyle(styleConfig.h3Style, start, end)
                is MarkupStyle.H4 -> buffer.addStyle(styleConfig.h4Style, start, end)
                is MarkupStyle.H5 -> buffer.addStyle(styleConfig.h5Style, start, end)
                is MarkupStyle.H6 -> buffer.addStyle(styleConfig.h6Style, start, end)
            }
        }
    }
}

/**
 * Passes text changes in the editor field on to the state, routing a
 * single newline typed at the cursor through smart enter handling.
 */
fun processMarkdownInput(
    state: HyphenTextState,
    buffer: TextFieldBuffer
) {
    // state.text still holds the text from before this change, so it is the baseline for spotting
    // a single typed newline.
    val oldText = state.text
    val newText = buffer.asCharSequence().toString()
    val oldCursor = state.selection.start

    // Soft enter adds exactly one \n at oldCursor.
    val isSoftEnter = oldCursor < newText.length &&
                      newText[oldCursor] == '\n' &&
                      newText.length == oldText.length + 1 &&
                      newText.removeRange(oldCursor, oldCursor + 1).toString() == oldText

    // Example: old "abc" with the cursor at 2 and new "ab\nc" has length 4 = 3 + 1, and removing
    // index 2 gives "abc", so this is a soft enter.
    if (isSoftEnter) {
        // Undo the typed newline and let smart enter decide; fall back to a plain newline.
        buffer.revertAllChanges()
        // The buffer is back to the old text here, so smart enter works from the cursor as it was
        // before the newline.
        val handled = BlockStyleManager.handleSmartEnter(state, buffer)
        if (!handled) {
            // When smart enter declines, the newline is put back where it was typed, so the result
            // matches plain typing.
            buffer.insert(oldCursor, "\n")
        }
    }

    // Runs for every change, soft enter or not, so the state always sees the final buffer.
    state.processInput(buffer)
}
